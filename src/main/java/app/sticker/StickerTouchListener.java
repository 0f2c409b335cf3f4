/*
 * Callback contract for handing raw touch MotionEvents to a listener.
 */
package app.sticker;

import android.view.MotionEvent;

public interface StickerTouchListener {
    void onTouch(MotionEvent event);
}
