/*
 * Holds a sticker's drawable, its center point and its per-axis scale factors as plain mutable
 * state, read and written through getters and setters. The constructor places a new sticker at the
 * middle of the screen, using the display size and orientation from the application's resources.
 * Scale starts at 1 on both axes.
 */
package app.sticker;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.valsaro.tmojis.main.TMobileApplication;

public class Sticker {

    private float centerX;
    private float centerY;

    private float scaleX = 1.0f;
    private float scaleY = 1.0f;

    private Drawable drawable;

    public Sticker(Drawable drawable) {
        Resources res = TMobileApplication.getInstance().getResources();
        // Both halves use integer division before widening to float, so odd sides round down: a
        // portrait 1080 by 1921 display gives centerX 540 and centerY 960.
        centerX = getLongSide(res)/2;
        centerY = getShortSide(res)/2;
        setDrawable(drawable);
    }

    private int getLongSide(Resources res) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Returns the larger dimension in landscape and the smaller one otherwise; getShortSide is
        // its mirror image.
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Math.max(metrics.widthPixels, metrics.heightPixels);
        } else {
            return Math.min(metrics.widthPixels, metrics.heightPixels);
        }
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    protected int getShortSide(Resources res) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return Math.min(metrics.widthPixels, metrics.heightPixels);
        } else {
            return Math.max(metrics.widthPixels, metrics.heightPixels);
        }
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

}
