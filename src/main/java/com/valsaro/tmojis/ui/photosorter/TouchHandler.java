package com.valsaro.tmojis.ui.photosorter;

import android.view.MotionEvent;

import app.sticker.StickerTouchListener;

/**
 * Multi-touch controller of the photo editor: one finger drags the item under it, two fingers
 * move, scale and turn it. The callback finds, binds and moves the items; every raw event also
 * reaches the listener.
 */
public class TouchHandler {

    public interface TouchCallback {
        /** The item under the point, or null. */
        Object findImageAt(TouchPoint point);

        /** Fills the renderer with the item's current centre, scale and angle. */
        void onItemBind(Object item, ItemRenderer renderer);

        /** The item is picked up (or released, as null). */
        void onItemMove(Object item, TouchPoint point);

        /** The gesture asks for the renderer's centre, scale and angle; false when refused. */
        boolean onItemTouch(Object item, ItemRenderer renderer, TouchPoint point);
    }

    /**
     * The fingers of one event: their positions and pressures, and their middle.
     */
    public static class TouchPoint {
        private static final int MAX_POINTS = 10;
        private final float[] xs = new float[MAX_POINTS];
        private final float[] ys = new float[MAX_POINTS];
        private final float[] pressures = new float[MAX_POINTS];
        private int numPoints;
        private boolean down;

        void set(MotionEvent event) {
            int action = event.getActionMasked();
            // a finger that lifts while others stay down is no longer one of the points
            int leaving = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            numPoints = 0;
            for (int i = 0; i < event.getPointerCount() && numPoints < MAX_POINTS; i++) {
                if (i != leaving) {
                    xs[numPoints] = event.getX(i);
                    ys[numPoints] = event.getY(i);
                    pressures[numPoints] = event.getPressure(i);
                    numPoints++;
                }
            }
            down = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        }

        public void set(TouchPoint other) {
            numPoints = other.numPoints;
            down = other.down;
            System.arraycopy(other.xs, 0, xs, 0, MAX_POINTS);
            System.arraycopy(other.ys, 0, ys, 0, MAX_POINTS);
            System.arraycopy(other.pressures, 0, pressures, 0, MAX_POINTS);
        }

        public boolean isDown() {
            return down;
        }

        public int getNumTouchPoints() {
            return numPoints;
        }

        public float[] getXs() {
            return xs;
        }

        public float[] getYs() {
            return ys;
        }

        public float[] getPressures() {
            return pressures;
        }

        public float getX() {
            return numPoints > 1 ? (xs[0] + xs[1]) / 2 : xs[0];
        }

        public float getY() {
            return numPoints > 1 ? (ys[0] + ys[1]) / 2 : ys[0];
        }

        float getSpacing() {
            return (float) Math.hypot(xs[1] - xs[0], ys[1] - ys[0]);
        }

        float getAngle() {
            return (float) Math.atan2(ys[1] - ys[0], xs[1] - xs[0]);
        }
    }

    /**
     * An item's centre (focus), scale (span, or spanX and spanY apart) and angle in radians.
     */
    public static class ItemRenderer {
        private float focusX;
        private float focusY;
        private float span = 1;
        private float spanX = 1;
        private float spanY = 1;
        private float angle;

        /**
         * Sets the centre, and each of uniform scale, separate scales and angle whose flag is
         * set.
         */
        public void set(float focusX, float focusY, boolean updateSpan, float span, boolean updateSpanXY,
                        float spanX, float spanY, boolean updateAngle, float angle) {
            this.focusX = focusX;
            this.focusY = focusY;
            if (updateSpan) {
                this.span = span;
            }
            if (updateSpanXY) {
                this.spanX = spanX;
                this.spanY = spanY;
            }
            if (updateAngle) {
                this.angle = angle;
            }
        }

        public float getFocusX() {
            return focusX;
        }

        public float getFocusY() {
            return focusY;
        }

        public float getSpan() {
            return span;
        }

        public float getSpanX() {
            return spanX;
        }

        public float getSpanY() {
            return spanY;
        }

        public float getAngle() {
            return angle;
        }
    }

    private final TouchCallback callback;
    private StickerTouchListener listener;
    private final TouchPoint current = new TouchPoint();
    private final TouchPoint start = new TouchPoint();
    private final ItemRenderer startRenderer = new ItemRenderer();
    private final ItemRenderer renderer = new ItemRenderer();
    private Object selected;

    public TouchHandler(TouchCallback callback) {
        this.callback = callback;
    }

    public void setListener(StickerTouchListener listener) {
        this.listener = listener;
    }

    /**
     * True while an item is held, so the view keeps getting the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            listener.onTouch(event);
        }
        int action = event.getActionMasked();
        current.set(event);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                selected = callback.findImageAt(current);
                if (selected != null) {
                    callback.onItemMove(selected, current);
                    anchor();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                if (selected != null) {
                    // the gesture goes on from here with the fingers that stay down
                    anchor();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (selected != null) {
                    move();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (selected != null) {
                    selected = null;
                    callback.onItemMove(null, current);
                }
                break;
        }
        return selected != null;
    }

    private void anchor() {
        start.set(current);
        callback.onItemBind(selected, startRenderer);
    }

    private void move() {
        float dx = current.getX() - start.getX();
        float dy = current.getY() - start.getY();
        float scale = 1;
        float angle = 0;
        if (current.getNumTouchPoints() > 1 && start.getNumTouchPoints() > 1 && start.getSpacing() > 0) {
            scale = current.getSpacing() / start.getSpacing();
            angle = current.getAngle() - start.getAngle();
        }
        renderer.set(startRenderer.getFocusX() + dx, startRenderer.getFocusY() + dy,
                true, startRenderer.getSpan() * scale,
                true, startRenderer.getSpanX() * scale, startRenderer.getSpanY() * scale,
                true, startRenderer.getAngle() + angle);
        callback.onItemTouch(selected, renderer, current);
    }
}
