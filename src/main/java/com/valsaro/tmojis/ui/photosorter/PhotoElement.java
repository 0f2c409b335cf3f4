/*
 * Abstract base for an item drawn on a canvas, holding its screen-space bounds, center, scale and
 * rotation in radians. The constructor takes the application context and works out the current
 * screen size. Subclasses supply drawing, layout, gesture handling and reset, and keep the shared
 * fields in step. contains() hit-tests against the stored bounds, and drawBorder() outlines them
 * while showBounds is set.
 */
package com.valsaro.tmojis.ui.photosorter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.valsaro.tmojis.main.TMobileApplication;

public abstract class PhotoElement {
    protected final Context context;
    protected int screenWidth;
    protected int screenHeight;
    /**
     * Axis-aligned box in screen pixels; rotation is not applied to it, so contains() tests the
     * unrotated rectangle.
     */
    protected float left, right, top, bottom; // the bounds
    protected float scaleX;
    protected float scaleY;
    protected float rotation;
    protected float centerX, centerY;
    /**
     * Bit 2 makes PhotoSticker use separate x and y spans; the default of 1 leaves that bit clear.
     */
    protected int flags = 1;
    private final int color = Color.GREEN;
    protected int intrinsicWidth;
    protected boolean showBounds = true;
    /**
     * Cleared by the first layout, so later layouts restore the position from relativeX and
     * relativeY instead of seeding a new one.
     */
    protected boolean needsInit = true;
    /**
     * Position as a fraction of the screen, set each time a placement is accepted; layout
     * multiplies it by the new screen size.
     */
    protected float relativeY;
    protected float relativeX;
    protected int intrinsicHeight;

    public PhotoElement() {
        // Takes the application-wide context rather than an activity, so no particular screen's
        // lifetime is tied to the element.
        context = TMobileApplication.getInstance();
        updateScreenSize(getContext().getResources());
    }

    public abstract void draw(Canvas canvas);
    public abstract void layout();
    public abstract boolean onTouchEvent(TouchHandler.ItemRenderer item);

    public abstract void reset();

    /**
     * Edges count as inside; for bounds 10..20, x = 20 hits and x = 20.5 misses.
     */
    public boolean contains(float x, float y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    protected void drawBorder(Canvas canvas) {
        Paint p = new Paint();
        p.setColor(Color.GREEN);
        p.setStrokeWidth(3);
        if(showBounds) {
            // Sizes are truncated to int, so 10.9..30.2 gives w = 20 and the far edge lands at 30.
            int w = (int) (right - left);
            int h = (int) (bottom - top);
            canvas.drawLine((int)left, (int)top, (int)left, (int)top + h, p);
            canvas.drawLine((int)left, (int)top, (int)left + w, (int)top, p);
            canvas.drawLine((int)right, (int)top, (int)right, (int)top + h, p);
            canvas.drawLine((int)right, (int)top, (int)right - w, (int)top, p);
            canvas.drawLine((int)left, (int)bottom, (int)left, (int)bottom - h, p);
            canvas.drawLine((int)left, (int)bottom, (int)left + w, (int)bottom, p);
            canvas.drawLine((int)right, (int)bottom, (int)right, (int)bottom - h, p);
            canvas.drawLine((int)right, (int)bottom, (int)right - w, (int)bottom, p);
        }
    }

    public float getRotation() {
        return rotation;
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public Context getContext() {
        return context;
    }


    protected void updateScreenSize(Resources resources) {
        DisplayMetrics metrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // Picks width and height by orientation, not by which metric is larger: metrics of 1080 by
        // 1920 give a width of 1920 and height of 1080 in landscape, and the reverse otherwise.
        screenWidth = config.orientation ==  Configuration.ORIENTATION_LANDSCAPE ? Math.max(metrics.widthPixels, metrics.heightPixels) : Math.min(metrics.widthPixels, metrics.heightPixels);
        screenHeight = config.orientation ==  Configuration.ORIENTATION_LANDSCAPE ? Math.min(metrics.widthPixels, metrics.heightPixels) : Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setShowBounds(boolean showBounds) {
        this.showBounds = showBounds;
    }
}
