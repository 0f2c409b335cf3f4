/*
 * Adds the app's shared options menu to each activity built on it and routes every menu choice.
 * Tutorial and settings start screens through the intent helper, rate-us shows a dialog, and the
 * up arrow acts as back. The FAQ, do-not-sell and privacy entries each pick a web page, and one
 * shared call after the switch opens it. Like its base, it keeps the application's emoji flag on
 * only while the activity is resumed.
 */
package com.valsaro.tmojis.ui.activities.abs;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.AnalyticsHelper;
import com.valsaro.tmojis.helpers.DialogUtils;
import com.valsaro.tmojis.helpers.IntentHelper;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.main.TMobileApplication;

public class AbsActionBarActivity extends BaseActivity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the link entries assign this and break out of the switch; every other case returns
        // first, so it is always set when the page is opened below.
        String url;
        switch (item.getItemId()) {
            case R.id.action_tutorial:
                IntentHelper.startTutorial(this);
                return true;
            case R.id.action_settings:
                IntentHelper.startSettings(this);
                return true;
            case R.id.action_rate_us:
                DialogUtils.showRatingDialog(this);
                return true;
            case R.id.action_faq:
                url = "https://www.studio.example/services-faq/";
                break;
            case R.id.action_dns:
                // Choosing do-not-sell stores the setting locally and sets the analytics flag
                // before its page is opened.
                AnalyticsHelper.logDirectly = true;
                PreferenceHelper.setDoNotSell(this, true);
                url = "https://www.carrier.example/dns?Site=NoSell_Web&Origin_URL=https://www.partner.example&LocaldoNotSellSetting=DoNotSell";
                break;
            case R.id.action_privacy_notice:
                url = "https://www.carrier.example/privacy-center/privacy-notices/carrier-privacy-notice";
                break;
            case R.id.action_privacy_center:
                url = "https://www.carrier.example/privacy-center";
                break;
            case android.R.id.home:
                onBackPressed();
                return true;
            // Ids not handled here fall through to the framework's own handling.
            default:
                return super.onOptionsItemSelected(item);
        }

        IntentHelper.openUrl(this, url);
        return true;
    }

    @Override
    protected void onPause() {
        // Cleared before super here and set after super in onResume, so the flag is true only
        // between resume and pause.
        TMobileApplication.getInstance().emojiEnabled = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TMobileApplication.getInstance().emojiEnabled = true;
    }
}
