/*
 * Screen of links that maps each button to an action in one click handler. Settings and home open
 * in-app screens, while the other buttons each pick a web address that is opened through the
 * intent helper. The do-not-sell button also switches analytics to direct logging and stores the
 * do-not-sell preference before its page opens. onCreate binds the six views and registers the
 * activity as their click listener.
 */
package com.valsaro.tmojis.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.AnalyticsHelper;
import com.valsaro.tmojis.helpers.IntentHelper;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.ui.activities.abs.BaseActivity;

public class MoreActivity extends BaseActivity implements View.OnClickListener {

    private Button settingsButton;
    private Button faqButton;
    private Button privacyButton;
    private Button privacyCenterButton;
    private Button dnsButton;
    private View homeButton;

    @Override
    public void onClick(final View view) {
        if (view == settingsButton) {
            IntentHelper.startSettings(this);
        } else {
            // Stays null only on paths that return before openUrl.
            String url = null;
            if (view == faqButton) {
                url = "https://www.studio.example/services-faq/";
            } else if (view == privacyButton) {
                url = "https://www.carrier.example/privacy-center/privacy-notices/carrier-privacy-notice";
            } else if (view == privacyCenterButton) {
                url = "https://www.carrier.example/privacy-center";
            } else if (view == dnsButton) {
                // The opt-out is recorded on the tap itself, before the page is opened.
                url = "https://www.carrier.example/dns?Site=NoSell_Web&Origin_URL=https://www.partner.example&LocaldoNotSellSetting=DoNotSell";
                /** Tracking users opt out **/
                AnalyticsHelper.logDirectly = true;
                PreferenceHelper.setDoNotSell(MoreActivity.this, true);
            } else if (view == homeButton) {
                // Home finishes this screen after launching, so it is not left on the back stack.
                IntentHelper.openHome(this);
                finish();
                return;
            } else {
                // Any other view is ignored.
                return;
            }

            IntentHelper.openUrl(this, url);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);

        settingsButton = (Button) findViewById(R.id.more_settings_button);
        faqButton = (Button) findViewById(R.id.more_faq_button);
        privacyButton = (Button) findViewById(R.id.more_privacy_button);
        privacyCenterButton = (Button) findViewById(R.id.more_privacy_center_button);
        dnsButton = (Button) findViewById(R.id.more_dns_button);
        homeButton = findViewById(R.id.action_home);

        settingsButton.setOnClickListener(this);
        faqButton.setOnClickListener(this);
        privacyButton.setOnClickListener(this);
        privacyCenterButton.setOnClickListener(this);
        dnsButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);
    }
}
