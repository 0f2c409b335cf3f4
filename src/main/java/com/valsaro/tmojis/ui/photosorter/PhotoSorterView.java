/*
 * Draws a stack of PhotoElement images that the user moves by touch, with the list order serving
 * as stacking order. Touch events go to a TouchHandler, which calls back through TouchCallback.
 * findImageAt hit-tests a point, onItemBind supplies an element's current transform, onItemTouch
 * applies a gesture to it, and onItemMove brings it to the front. One StickerActionListener is
 * shared with the handler and is told the new index of each element moved to the front.
 */
package com.valsaro.tmojis.ui.photosorter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.sticker.StickerActionListener;

public class PhotoSorterView extends View implements TouchHandler.TouchCallback {
    /**
     * Index 0 is drawn first; the last element is drawn on top and is the one whose bounds can be
     * highlighted.
     */
    private List<PhotoElement> images = new ArrayList<>();
    private StickerActionListener listener;
    private TouchHandler touchHandler = new TouchHandler(this);
    private TouchHandler.TouchPoint touchPoint = new TouchHandler.TouchPoint();
    private boolean showTouchFeedback = false;
    /**
     * Bit flags read by applyImageTransform; the default 1 has bit 1 set and bit 2 clear.
     */
    private int alignFlags = 1;
    private Paint paint = new Paint();
    private boolean highlightLast = true;

    public PhotoSorterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void drawTouchFeedback(Canvas canvas) {
        if (this.touchPoint.isDown()) {
            float[] xs = this.touchPoint.getXs();
            float[] ys = this.touchPoint.getYs();
            float[] pressures = this.touchPoint.getPressures();
            // At most two touches are drawn, and the connecting line only when both exist.
            int count = Math.min(this.touchPoint.getNumTouchPoints(), 2);

            for (int index = 0; index < count; ++index) {
                // The radius grows with pressure: pressure 0.5 gives 80 × 0.5 + 50 = 90 pixels,
                // and zero pressure still leaves 50.
                canvas.drawCircle(xs[index], ys[index], 80.0F * pressures[index] + 50.0F, this.paint);
            }

            if (count == 2) {
                canvas.drawLine(xs[0], ys[0], xs[1], ys[1], this.paint);
            }
        }

    }

    private void initPaint() {
        this.paint.setColor(Color.YELLOW);
        this.paint.setStrokeWidth(5.0F);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
    }

    /**
     * These callbacks cast each item to PhotoElement, so every item the handler passes must be one
     * of this view's elements.
     */
    @Override
    public void onItemBind(Object item, TouchHandler.ItemRenderer renderer) {
        this.applyImageTransform((PhotoElement) item, renderer);
    }

    @Override
    public void onItemMove(Object item, TouchHandler.TouchPoint point) {
        this.bringToFront((PhotoElement) item, point);
    }

    @Override
    public boolean onItemTouch(Object item, TouchHandler.ItemRenderer renderer, TouchHandler.TouchPoint point) {
        return this.dragImage((PhotoElement) item, renderer, point);
    }

    public void addImage(PhotoElement image) {
        this.highlightLast = true;
        this.images.add(image);
        // The element is laid out before the redraw, and setting highlightLast makes the new top
        // image show its bounds.
        image.layout();
        this.invalidate();
    }

    public void removeImage(int index) {
        // Any exception, such as an out-of-range index, is swallowed. Because reset runs before
        // removal, an element whose reset throws stays in the list.
        try {
            this.images.get(index).reset();
            this.images.remove(index);
            this.invalidate();
        } catch (Exception e) {
        }

    }

    @Override
    public PhotoElement findImageAt(TouchHandler.TouchPoint point) {
        float x = point.getX();
        float y = point.getY();

        // Scans from the end so that, when images overlap, the topmost one under the point wins;
        // null means nothing was hit.
        for (int index = this.images.size() - 1; index >= 0; --index) {
            PhotoElement image = this.images.get(index);
            if (image.contains(x, y)) {
                return image;
            }
        }

        return null;
    }

    public void applyImageTransform(PhotoElement image, TouchHandler.ItemRenderer renderer) {
        // A clear bit 2 passes true as the first flag and false as the second, and a set bit 2
        // reverses them; the third flag mirrors bit 1. The averaged scale is the mean of x and y,
        // so scales 1.2 and 0.8 give 1.0.
        renderer.set(image.getCenterX(), image.getCenterY(), (this.alignFlags & 2) == 0, (image.getScaleX() + image.getScaleY()) / 2.0F, (this.alignFlags & 2) != 0, image.getScaleX(), image.getScaleY(), (this.alignFlags & 1) != 0, image.getRotation());
    }

    public void refreshImages() {
        int count = this.images.size();

        for (int index = 0; index < count; ++index) {
            PhotoElement image = this.images.get(index);
            image.layout();
        }

    }

    public void bringToFront(PhotoElement image, TouchHandler.TouchPoint point) {
        // The point is copied for the touch feedback even when image is null, in which case only a
        // redraw follows.
        this.touchPoint.set(point);
        if (image != null) {
            // Removing and re-adding moves the element to the end, so the index reported to the
            // listener is always the last one.
            this.images.remove(image);
            this.images.add(image);
            if (this.listener != null) {
                this.listener.onStickerAction(this.images.indexOf(image));
            }
        }

        this.invalidate();
    }

    public boolean dragImage(PhotoElement image, TouchHandler.ItemRenderer renderer, TouchHandler.TouchPoint point) {
        this.touchPoint.set(point);
        boolean changed = image.onTouchEvent(renderer);
        // Redraws only when the element reports that the touch changed it.
        if (changed) {
            this.invalidate();
        }

        return changed;
    }

    public void setHighlightLast(boolean highlightLast) {
        this.highlightLast = highlightLast;
        this.invalidate();
    }

    public void recycleImages() {
        int count = this.images.size();

        for (int index = 0; index < count; ++index) {
            this.images.get(index).reset();
        }

    }

    public void setListener(StickerActionListener listener) {
        this.listener = listener;
        this.touchHandler.setListener(listener);
    }

    public PhotoSorterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initPaint();
    }

    public List<PhotoElement> getImages() {
        return this.images;
    }

    public int getItemsCount() {
        return this.images.size();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each element is reset first and then laid out again for the new configuration.
        this.recycleImages();
        this.refreshImages();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = this.images.size();

        for (int index = 0; index < count; ++index) {
            // Only the last, topmost element shows its bounds, and only while highlightLast is
            // true.
            this.images.get(index).setShowBounds(index == count - 1 && this.highlightLast);
            this.images.get(index).draw(canvas);
        }

        if (this.showTouchFeedback) {
            this.drawTouchFeedback(canvas);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a handler the event is reported as not consumed.
        return this.touchHandler != null ? this.touchHandler.onTouchEvent(event) : false;
    }

    public void setImages(ArrayList<PhotoElement> images) {
        this.highlightLast = true;
        // Keeps the caller's list itself rather than a copy, and getImages likewise returns the
        // live list, so changes on either side are shared.
        this.images = images;
    }
}
