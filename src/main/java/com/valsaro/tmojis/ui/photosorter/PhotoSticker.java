/*
 * Places a Sticker's drawable on screen, with its center, scale and rotation driven by layout
 * passes and touch gestures. layout() reads the drawable's intrinsic size and either seeds a
 * centered position or restores the saved relative one, clamped near the edges. onTouchEvent()
 * feeds the gesture focus, span and angle into the same fitBounds() check. draw() sets the
 * drawable's bounds and rotates the canvas about their center.
 */
package com.valsaro.tmojis.ui.photosorter;

import android.graphics.Canvas;

import app.sticker.Sticker;

import com.valsaro.tmojis.helpers.LogHelper;

public class PhotoSticker extends PhotoElement {

    private Sticker transform;
    public PhotoSticker(Sticker transform) {
        super();
        this.transform = transform;
    }

    /**
     * Rejects a placement whose box leaves less than 100 px on screen, and changes no fields when
     * it does. Example: intrinsic width 200, scale 1.5, x 500 gives w = 150, so left is 350 and
     * right 650. On a 1080 px wide screen a left edge of 990 is refused. Half sizes use integer
     * division, so a width of 201 also gives a half of 100.
     */
    private boolean fitBounds(float x, float y, float scaleX, float scaleY, float angle) {
        float w = (intrinsicWidth / 2) * scaleX;
        float h = (intrinsicHeight / 2) * scaleY;
        float left = x - w;
        float top = y - h;
        float right = x + w;
        float bottom = y + h;
        final int EDGE = 100;
        if (left > screenWidth - EDGE || right < EDGE || top > screenHeight - EDGE || bottom < EDGE) {
            return false;
        }
        this.centerX = x;
        this.centerY = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotation = angle;

        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // Kept as fractions so layout() can map the position onto a screen of another size or
        // orientation.
        relativeX = x / screenWidth;
        relativeY = y / screenHeight;
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        // Center taken from the bounds, which matches the centerX and centerY stored by fitBounds.
        float centerX = (right + left) / 2;
        float centerY = (bottom + top) / 2;
        // The drawable gets the unrotated bounds, and the rotation is applied to the canvas around
        // the center instead, converted from radians to degrees (π/2 gives 90).
        getTransform().getDrawable().setBounds((int)left, (int)top, (int)right, (int)bottom);
        // translate to centre
        canvas.translate(centerX, centerY);
        // rotate!
        canvas.rotate(getRotation() * 180 / (float)Math.PI);
        // translate back
        canvas.translate(-centerX, -centerY);
        getTransform().getDrawable().draw(canvas);

        drawBorder(canvas);

        // Undoes the translate and rotate from the paired save(), so the next item is drawn
        // unrotated.
        canvas.restore();
    }

    @Override
    public void layout() {
        // Re-read on every layout because the orientation may have changed since construction.
        updateScreenSize(context.getResources());

        int w = getTransform().getDrawable().getIntrinsicWidth();
        int h = getTransform().getDrawable().getIntrinsicHeight();
        intrinsicWidth = w;
        intrinsicHeight = h;


        LogHelper.log(this.getClass(), "getIntrinsicWidth: " + intrinsicWidth + " IntrinsicHeight: " + intrinsicHeight);

        // On the first layout, a transform centered at (0,0) counts as unplaced and is put
        // mid-screen at scale 1; a transform with any other center keeps its values.
        if(needsInit) {
            if(getTransform().getCenterY() == 0 && getTransform().getCenterX() == 0) {
                getTransform().setCenterX(screenWidth / 2);
                getTransform().setCenterY(screenHeight / 2);
                getTransform().setScaleX(1f);
                getTransform().setScaleY(1f);
                rotation = 0;
            }
            needsInit = false;
        }
        else {
            // Example: a relativeX of 0.25 on a 1920 px wide screen puts the center at 480.
            getTransform().setCenterX(relativeX * screenWidth);
            getTransform().setCenterY(relativeY * screenHeight);
            getTransform().setScaleX(scaleX);
            getTransform().setScaleY(scaleY);
            final int EDGE = 100;
            // Uses the bounds from the previous placement: a box that ended left of x = 100 gets
            // its center pulled to 100, and one starting past width − 100 gets its center set to
            // width − 100.
            if(right < EDGE) {
                getTransform().setCenterX(EDGE);
            }
            else if(left > screenWidth - EDGE) {
                getTransform().setCenterX(screenWidth - EDGE);
            }
            if(bottom < EDGE) {
                getTransform().setCenterY(EDGE);
            }
            else if(top > screenHeight - EDGE) {
                getTransform().setCenterY(screenHeight - EDGE);
            }
        }
        // If fitBounds refuses this placement, the element keeps its previous bounds and fields.
        fitBounds(getTransform().getCenterX(),
                getTransform().getCenterY(),
                getTransform().getScaleX(),
                getTransform().getScaleY(),
                rotation);
    }

    @Override
    public boolean onTouchEvent(TouchHandler.ItemRenderer item) {
        // With bit 2 clear, both axes use the single span, so the scaling stays uniform.
        float sx = (flags & 2) != 0 ? item.getSpanX() : item.getSpan(); // linearSpan;
        float sy = (flags & 2) != 0 ? item.getSpanY() : item.getSpan(); // linearSpan;
        // Caps the scale at 3 on both axes together; spans of 3.5 and 2 both become 3.
        if (sx > 3.0 || sy > 3.0) {
            sx = 3;
            sy = 3;
            // fit
        }
        // Returns whether the gesture's placement was accepted.
        return fitBounds(
                item.getFocusX(),
                item.getFocusY(),
                // linear span
                sx,
                sy,
                item.getAngle());
    }

    @Override
    public void reset() {

    }

    public Sticker getTransform() {
        return transform;
    }
}
