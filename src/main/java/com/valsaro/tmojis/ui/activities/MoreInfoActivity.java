/*
 * Shows a web page whose address comes from the launching intent, in a WebView with JavaScript on
 * and popup windows and zoom off. A cancelable progress dialog covers the page until the
 * WebViewClient reports that loading has finished. If no network is connected at creation, the
 * WebView is hidden and an InfoFragment fills the container instead. A boolean extra chooses
 * between a custom back-button bar and a toolbar used as the support action bar.
 */
package com.valsaro.tmojis.ui.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;

import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.NetworkUtils;
import com.valsaro.tmojis.ui.activities.abs.AbsActionBarActivity;

import fragments.InfoFragment;

public class MoreInfoActivity extends AbsActionBarActivity implements View.OnClickListener {

    /**
     * Set in onCreate and set to null after onPageFinished dismisses it, so any later use has to
     * allow for null.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onClick(View v) {
        // Only the custom back button registers this listener, so clicks from other views are
        // ignored.
        if (v.getId() == R.id.more_info_back_button) {
            this.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_info);
        // The dialog is shown before the page starts loading and is dismissed from onPageFinished,
        // or in onDestroy when the screen closes first; cancelling it closes the whole screen.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.progress_loading_more_info));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                //User has cancelled the dialog
                if (!isFinishing()) {
                    MoreInfoActivity.this.finish();
                }
            }
        });
        progressDialog.show();

        WebView mWebView = (WebView) findViewById(R.id.web_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.top_bar);
        ImageView backButton = (ImageView) findViewById(R.id.more_info_back_button);
        RelativeLayout backLayout = (RelativeLayout) findViewById(R.id.more_info_actionbar);
        FrameLayout mFrameLayout = (FrameLayout) findViewById(R.id.more_container_id);
        // The network check runs once, at creation; the URL is still loaded below when offline,
        // only into the hidden WebView.
        if (!NetworkUtils.isAnyNetworkConnected(this)) {
            mFrameLayout.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            showFragment(new InfoFragment(), R.id.more_container_id);
        }


        // Missing extras give a null URL and a false flag, and a false flag selects the toolbar
        // branch.
        String url = getIntent().getStringExtra("MORE_INFO_URL_EXTRA");
        boolean showActionBar = getIntent().getBooleanExtra("MORE_INFO_ACTIONBAR_EXTRA", false);
        backButton.setOnClickListener(this);

        if (showActionBar) {
            backLayout.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.GONE);
        } else {
            backLayout.setVisibility(View.GONE);
            // The toolbar path runs only when the action bar extra is false.
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        mWebView.getSettings().setSupportMultipleWindows(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.loadUrl(url);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The page can finish after cancelling has already closed the screen; returning
                // here leaves the dialog to onDestroy.
                if (isFinishing()) {
                    //Activity killed. return.
                    return;
                }

                // The field is nulled after the first dismissal, so any later onPageFinished call
                // skips this block.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                        progressDialog = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Covers the case where the screen closes before the page finishes; by now the field may
        // already be null.
        dismissDialog(progressDialog);
        super.onDestroy();
    }
}
