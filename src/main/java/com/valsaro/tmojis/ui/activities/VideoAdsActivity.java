/*
 * Plays a full-screen video ad from a URL in the launching intent, with no media controls. Back is
 * ignored until the ad has completed or been touched; completion also shows the close button,
 * which goes through onBackPressed. Touching the video opens the click URL, if one is given, with
 * ACTION_VIEW and logs the tap. The view stays white until the first frame renders, or until the
 * player is prepared on devices without render-start info.
 */
package com.valsaro.tmojis.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.AnalyticsHelper;
import com.valsaro.tmojis.helpers.DeviceHelper;
import com.valsaro.tmojis.main.TMobileApplication;
import com.valsaro.tmojis.ui.activities.abs.BaseActivity;

public class VideoAdsActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener {

    private VideoView videoView;
    private ImageView closeButton;
    private String videoUrl;
    private String clickUrl;
    private String packageName;
    /**
     * Gate for onBackPressed; set when playback completes or when the video view is touched.
     */
    private boolean videoCompleted;

    private void setupPlayer() {
        videoView.setMediaController(null);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mp) {
                videoCompleted = true;
                // The white cover returns over the last frame while the close button appears.
                videoView.setBackgroundColor(Color.WHITE);
                closeButton.setVisibility(View.VISIBLE);

            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                // Dismisses the loading dialog shown in onCreate before playback was started.
                dismissDialog(loadingDialog);
                // Without render info the cover is cleared as soon as the player is prepared.
                // Otherwise it stays until MEDIA_INFO_VIDEO_RENDERING_START, so the white view
                // shows instead of a blank surface until the first frame.
                if (!DeviceHelper.supportsRenderInfo()) {
                    videoView.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                        @Override
                        public boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
                            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                                videoView.setBackgroundColor(Color.TRANSPARENT);
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }

    private void playVideo(String videoUrl) {

        setupPlayer();

        final Uri uri = Uri.parse(videoUrl);
        videoView.setVideoURI(uri);
        videoView.start();
    }

    @Override
    public void onBackPressed() {
        // Back presses before completion or a touch are swallowed, and the close button also goes
        // through this check.
        if (videoCompleted) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The window feature and flags are set before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_ads);
        videoView = (VideoView) findViewById(R.id.video_ads);
        closeButton = (ImageView) findViewById(R.id.close_ads_button);
        videoCompleted = false;

        closeButton.setOnClickListener(this);
        videoView.setBackgroundColor(Color.WHITE);
        // The minimum size comes from the screen size taken from the application instance, so the
        // video fills the screen.
        videoView.setMinimumWidth(DeviceHelper.getScreenWidth(TMobileApplication.getInstance()));
        videoView.setMinimumHeight(DeviceHelper.getScreenHeight(TMobileApplication.getInstance()));
        videoView.setOnTouchListener(this);
        videoUrl = getIntent().getStringExtra("EXTRA_URL");
        clickUrl = getIntent().getStringExtra("EXTRA_CLICK_URL");
        packageName = getIntent().getStringExtra("EXTRA_PACK");

        // With an empty or missing URL nothing plays and the close button stays hidden; back works
        // only after the video view is touched.
        if (!TextUtils.isEmpty(videoUrl)) {
            loadingDialog.show();
            playVideo(videoUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            // Puts the white cover back on each resume, e.g. after coming back from the click
            // target.
            videoView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (v == videoView) {
            // Any touch event unlocks back, even when there is no click URL to open.
            videoCompleted = true;
            if (!TextUtils.isEmpty(clickUrl)) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                AnalyticsHelper.logVideoAdTap(this, packageName, clickUrl);
                startActivity(i);
            }
        }
        // Returning false leaves the event unconsumed, so the VideoView still receives it.
        return false;
    }
}
