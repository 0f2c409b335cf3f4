/*
 * A vertical LinearLayout that sends every key event dispatched to it to one optional listener
 * instead of the normal view dispatch. Each of the three constructors forces vertical orientation,
 * and the listener's boolean answer becomes the dispatch result.
 */
package com.valsaro.tmojis.main.service.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public class KeyboardLayout extends LinearLayout {

    public interface OnDispatchedKeyEventListener {
        boolean onDispatchedKeyEvent(final KeyEvent event);
    }

    private OnDispatchedKeyEventListener keyEventListener;

    public KeyboardLayout(Context context) {
        super(context);
        initOrientation();
    }

    private void initOrientation() {
        this.setOrientation(VERTICAL);
    }

    public KeyboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOrientation();
    }

    public KeyboardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initOrientation();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // With a listener set, super.dispatchKeyEvent is never called, so child views do not get
        // the event this way.
        if(keyEventListener != null) {
            return keyEventListener.onDispatchedKeyEvent(event);
        }

        // Without a listener the event is reported as unhandled and is not passed on to child
        // views.
        return false;
    }

    public void setOnDispatchedKeyEventListener(final OnDispatchedKeyEventListener listener) {
        this.keyEventListener = listener;
    }
}
