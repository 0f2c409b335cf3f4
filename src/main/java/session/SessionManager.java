/*
 * Keeps one invisible overlay window attached while any session is open and turns its layout
 * passes into keyboard reports. startSession records a listener and adds the overlay if none is
 * attached. Session.close removes its listener and takes the overlay down once no session is left.
 * Each layout pass checks the overlay's height against the screen, and the open sessions are
 * notified only when the open state flips. The session list has no locking, and the layout
 * callbacks that read it run on the main thread.
 */
package session;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.valsaro.tmojis.helpers.DeviceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the open sessions when the soft keyboard opens or closes. While a session is open, a
 * one-pixel-wide overlay as tall as the screen is resized by the keyboard; when its visible height
 * drops by more than a fifth of the screen, the keyboard is open.
 */
public class SessionManager {

    public interface Listener {
        void onKeyboardOpened();

        void onKeyboardClosed();
    }

    /**
     * An open session; close() stops its reports.
     */
    public class Session {
        private final Listener listener;

        private Session(Listener listener) {
            this.listener = listener;
        }

        /**
         * Closing twice does no harm. The second remove finds nothing, and removeProbe does
         * nothing once the probe is gone.
         */
        public void close() {
            sessions.remove(this);
            if (sessions.isEmpty()) {
                removeProbe();
            }
        }
    }

    /**
     * There is one manager per process, built from the first application passed in; any later
     * argument is ignored.
     */
    private static SessionManager instance;

    private final Application application;
    private final List<Session> sessions = new ArrayList<>();
    private View probe;
    /**
     * The state last reported. It starts as false, so a first layout pass with the keyboard closed
     * sends nothing.
     */
    private boolean keyboardOpen;

    private SessionManager(Application application) {
        this.application = application;
    }

    public static synchronized SessionManager getInstance(Application application) {
        if (instance == null) {
            instance = new SessionManager(application);
        }
        return instance;
    }

    public Session startSession(Listener listener) {
        Session session = new Session(listener);
        sessions.add(session);
        // The overlay is added only when none exists. If adding failed, probe stays null and the
        // next session tries again.
        if (probe == null) {
            addProbe();
        }
        return session;
    }

    private void addProbe() {
        // A width of 1 pixel with MATCH_PARENT height lets the window follow the screen height
        // while barely showing. It cannot be focused or touched, so input still reaches the app
        // beneath it. The window type is TYPE_APPLICATION_OVERLAY from Oreo on and TYPE_PHONE
        // before that.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1,
                WindowManager.LayoutParams.MATCH_PARENT,
                DeviceHelper.isOreoOrNewer() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.START | Gravity.TOP;
        // ADJUST_RESIZE shrinks the window when the keyboard opens, and that shrink fires the
        // layout listener below.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        probe = new View(application);
        probe.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
            }
        });
        try {
            windowManager().addView(probe, params);
        } catch (RuntimeException e) {
            // without the overlay permission there are no keyboard reports
            probe = null;
        }
    }

    private void removeProbe() {
        if (probe != null) {
            // Removing a view that is not attached to a window throws, so this check guards the
            // removal.
            if (probe.isAttachedToWindow()) {
                windowManager().removeView(probe);
            }
            probe = null;
        }
    }

    private WindowManager windowManager() {
        return (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
    }

    private void checkKeyboard() {
        Rect visible = new Rect();
        probe.getWindowVisibleDisplayFrame(visible);
        int screenHeight = DeviceHelper.getScreenHeight(application);
        // Taking the smaller of the view's height and the visible frame lets either kind of shrink
        // signal the keyboard.
        int height = Math.min(probe.getHeight(), visible.height());
        // Example: on a 2000-pixel screen the threshold is 400. A height of 1200 (a drop of 800)
        // counts as open, and a height of 1700 (a drop of 300) counts as closed. A height of 0,
        // seen before the first real layout, always counts as closed.
        boolean open = height > 0 && screenHeight - height > screenHeight / 5;
        if (open != keyboardOpen) {
            keyboardOpen = open;
            // Iterating over a copy lets a listener close its own session during the loop without
            // a ConcurrentModificationException.
            for (Session session : new ArrayList<>(sessions)) {
                if (open) {
                    session.listener.onKeyboardOpened();
                } else {
                    session.listener.onKeyboardClosed();
                }
            }
        }
    }
}
