/*
 * Runs a floating overlay made of a draggable app icon, a full-screen sticker keyboard and a
 * full-screen send view, each added to the WindowManager as an overlay window. A
 * ForegroundAppPoller posted on the service's handler reports the app in front; its tag sets the
 * icon's visibility and becomes shareTag, the share target. A single tap on the icon opens the
 * keyboard, and KeyboardView calls back here when it opens, closes, shows, hides or a sticker is
 * picked. A picked sticker is shared to the foreground app, or shown in the send view when no tag
 * is known. onDestroy removes the windows, empties the handler queue and closes the session opened
 * in onCreate.
 */
package com.valsaro.tmojis.main.service;

import session.SessionManager;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.ParseConfig;
import com.valsaro.tmojis.R;
import com.valsaro.tmojis.core.managers.FavoriteImageManager;
import com.valsaro.tmojis.helpers.ConfigHelper;
import com.valsaro.tmojis.helpers.AnalyticsHelper;
import com.valsaro.tmojis.helpers.DeviceHelper;
import com.valsaro.tmojis.helpers.DialogUtils;
import com.valsaro.tmojis.helpers.IntentHelper;
import com.valsaro.tmojis.main.TMobileApplication;
import com.valsaro.tmojis.model.ImageFile;
import com.valsaro.tmojis.ui.views.KeyboardView;
import com.valsaro.tmojis.ui.views.SendStickerView;

import tasks.ConfigFetchTask;
import tasks.ImageLoadTask;

import callbacks.ConfigCallback;

import errors.LoadError;

import foreground.ForegroundAppPoller;

import java.io.File;

public class EmojiService extends Service implements SessionManager.Listener, KeyboardView.KeyboardCallback {
    private ImageView iconView;
    /**
     * Last tag from the poller; set to null when the foreground is lost, and onStickerSelected
     * shares only while it is non-null.
     */
    private String shareTag;
    private KeyboardView keyboardView;
    /**
     * Created when the service is constructed on the main thread, so poller runs and view changes
     * happen there.
     */
    private Handler handler = new Handler();
    private GestureDetector gestureDetector;
    private WindowManager windowManager;
    private SendStickerView stickerView;
    /**
     * Opened first in onCreate and closed last in onDestroy.
     */
    private SessionManager.Session subscription;
    private FavoriteImageManager stickerManager;

    /**
     * Fetches the Parse config in the background and shows its androidUpdateMessage as a toast
     * when ConfigHelper says an update is needed; fetch errors are ignored.
     */
    private void checkForUpdates() {
        ConfigFetchTask task = new ConfigFetchTask(new ConfigCallback() {
            public void handleConfig(ParseConfig config) {
                if (ConfigHelper.isUpdateRequired(getApplicationContext(), config)) {
                    String text = config.getString("androidUpdateMessage");
                    DialogUtils.showToast(getApplicationContext(), text);
                }
            }

            @Override
            public void onSuccess(Object entity) {
                handleConfig((ParseConfig) entity);
            }

            @Override
            public void onError(LoadError error) {

            }
        });
        task.execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        subscription = SessionManager.getInstance(getApplication()).startSession(this);

        stickerManager = new FavoriteImageManager(this);

        // create views
        createIconView();

        // createIconView must run first, because it fetches windowManager, and the keyboard and
        // sticker views are added through that field.
        createKeyboardView();

        createStickerView();

        // start watching on the handler
        handler.post(new ForegroundAppPoller(this, handler, new ForegroundAppPoller.Listener() {
            @Override
            public void onForegroundChanged(String tag) {
                // The icon is hidden only when the tag is empty and emoji mode is on; any other
                // report shows it. The keyboard is closed on every change.
                if(TextUtils.isEmpty(tag) && TMobileApplication.getInstance().isEmojiEnabled()){
                    iconView.setVisibility(View.GONE);
                } else {
                    iconView.setVisibility(View.VISIBLE);
                }
                keyboardView.setVisibility(View.GONE);
                shareTag = tag;
            }

            @Override
            public void onForegroundLost() {
                // With no foreground app, both windows are hidden and sharing is disabled until
                // the next tag arrives.
                iconView.setVisibility(View.GONE);
                keyboardView.setVisibility(View.GONE);
                shareTag = null;
            }
        }));
    }

    /**
     * Builds the draggable icon window, starting hidden until the poller reports a foreground app.
     */
    private void createIconView() {
        // create icon
        iconView = new ImageView(this);

        iconView.setImageResource(R.drawable.icon_app);

        iconView.setVisibility(View.GONE);


        WindowManager.LayoutParams params;

        // 65 x 56 dp become pixels for the screen density, truncated by the cast; at density 2.0
        // this gives 130 x 112 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getResources().getDisplayMetrics());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // TYPE_APPLICATION_OVERLAY is required from Android O, and TYPE_PHONE is used before it.
        // FLAG_NOT_FOCUSABLE keeps key input with the app underneath.
        if (DeviceHelper.isOreoOrNewer()) {
            params = new WindowManager.LayoutParams(
                    width,
                    height,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    width,
                    height,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
        }
        // x and y are offsets from the top centre, so the icon starts 50 px below the top edge.
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.y = 50;
        gestureDetector = new GestureDetector(this, new TapListener());
        // add view
        try {
            // addView throws without overlay permission. The exception is only printed and the
            // service runs without the icon, which is why onDestroy checks isAttachedToWindow.
            windowManager.addView(iconView, params);


            iconView.setOnTouchListener(new View.OnTouchListener() {
                // Window position and raw touch point captured at ACTION_DOWN, so each move is
                // measured from the start of the drag.
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // The detector sees every event first so it can report single taps; drag
                    // handling runs only for events it does not claim.
                    boolean tapResult = gestureDetector.onTouchEvent(event);

                    // skip taps
                    if (!tapResult) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = params.x;
                                initialY = params.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                break;

                            case MotionEvent.ACTION_MOVE:
                                // Example: down at raw (100, 200) with params at (0, 50), then a
                                // move to (130, 260), sets params to (30, 110).
                                params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                params.y = initialY + (int) (event.getRawY() - initialTouchY);

                                windowManager.updateViewLayout(view, params);
                                break;
                        }
                    }

                    // ACTION_DOWN is taken so that the gesture's move and up events follow it.
                    return tapResult || event.getAction() == MotionEvent.ACTION_DOWN;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Adds the full-screen keyboard window, hidden at first. Flags 0 keep it focusable and
     * touchable so it can take input.
     */
    private void createKeyboardView() {
        // create keyboard view
        WindowManager.LayoutParams keyboardParams;
        if (DeviceHelper.isOreoOrNewer()) {
            keyboardParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    0,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            keyboardParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    0,
                    PixelFormat.TRANSLUCENT
            );
        }

        keyboardView = new KeyboardView(getApplicationContext());
        keyboardView.setKeyboardCallback(this);
        keyboardView.setVisibility(View.GONE);
        // add view
        try {
            // A failed add is only printed; onDestroy removes the view only if it is attached.
            windowManager.addView(keyboardView, keyboardParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the full-screen send view, hidden until onStickerSelected fills it when there is no
     * share target.
     */
    private void createStickerView() {
        // create sticker view
        WindowManager.LayoutParams stickerParams;
        if (DeviceHelper.isOreoOrNewer()) {
            stickerParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    0,
                    PixelFormat.TRANSLUCENT
            );
        } else {
            stickerParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    0,
                    PixelFormat.TRANSLUCENT
            );
        }

        stickerView = new SendStickerView(this);
        stickerView.setVisibility(View.GONE);
        // add view
        try {
            windowManager.addView(stickerView, stickerParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onKeyboardOpened() {
        // Only when DeviceHelper.shouldHideIcon() holds is the icon hidden while the keyboard is
        // open and restored when it closes.
        if (DeviceHelper.shouldHideIcon()) {
            iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onKeyboardClosed() {
        if (DeviceHelper.shouldHideIcon()) {
            iconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onShown() {
        // Each time the keyboard is shown, the icon is hidden, the opening is logged to analytics,
        // and the config is checked for an update.
        iconView.setVisibility(View.GONE);
        AnalyticsHelper.logKeyboardOpened(getApplicationContext());
        checkForUpdates();
    }

    @Override
    public void onHidden() {
        // Shows the icon again without consulting the last foreground tag.
        iconView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStickerSelected(final String path) {
        // A non-null shareTag means a foreground app is known, so the sticker is shared to it;
        // otherwise it may go to the send view.
        if (shareTag != null) {
            File file = new File(path);
            if (file.exists()) {
                // The sticker is recorded as a favourite before it loads, so a failed load still
                // leaves it in favourites.
                stickerManager.addFavorite(path);
                // ImageLoadTask loads the image in the background; on success the image is shared,
                // and on error a toast is shown.
                ImageLoadTask task = new ImageLoadTask(path, new ConfigCallback() {
                    @Override
                    public void onSuccess(Object entity) {
                        ImageFile imageFile = (ImageFile) entity;
                        handleImage(imageFile);
                    }

                    @Override
                    public void onError(LoadError error) {
                        Toast.makeText(EmojiService.this, getString(R.string.share_sticker_error), Toast.LENGTH_LONG).show();
                    }

                    public void handleImage(ImageFile imageFile) {
                        // shareTag is read when the load finishes, not when the sticker was
                        // picked.
                        IntentHelper.shareImage(EmojiService.this, imageFile, shareTag, true);
                    }
                });
                task.execute();
            } else {
                // A missing file is only logged; the keyboard is still hidden below.
                Log.e("", "File does not exist!");
            }
        } else if (DeviceHelper.shouldHideIcon()) {
            // With no share target and shouldHideIcon() true, the picked sticker is shown in the
            // send view instead.
            stickerView.setImagePath(path);
            stickerView.setVisibility(View.VISIBLE);

        }
        // The keyboard closes in every branch, whatever happened to the sticker.
        keyboardView.hide();
    }

    @Override
    public void onDestroy() {
        // remove views
        // Without overlay permission the icon was never added, and removing it would throw.
        if (iconView.isAttachedToWindow()) {
            windowManager.removeView(iconView);
        }

        // The keyboard and send windows are removed only when DeviceHelper.shouldRemoveKeyboard()
        // holds and the view is attached.
        if (DeviceHelper.shouldRemoveKeyboard() && keyboardView.isAttachedToWindow()) {
            windowManager.removeView(keyboardView);
        }
        // The send view is an overlay window too; left attached, it would outlive the service.
        if (DeviceHelper.shouldRemoveKeyboard() && stickerView.isAttachedToWindow()) {
            windowManager.removeView(stickerView);
        }
        // Clearing the callback stops the keyboard from calling back into a destroyed service.
        if (keyboardView != null) {
            keyboardView.setKeyboardCallback(null);
        }
        // stop watching: the poller and its scan repost themselves on this handler
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();

        // The session closes after super.onDestroy(), as the last step of teardown.
        subscription.close();
    }

    /**
     * Handles confirmed single taps, which are not part of a double tap. Each one opens the
     * keyboard if it is hidden and reports the tap as handled.
     */
    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (keyboardView != null) {
                if (keyboardView.getVisibility() == View.GONE) {
                    keyboardView.show();
                }
            }

            return true;
        }
    }
}
