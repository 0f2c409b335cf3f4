/*
 * Application subclass that, on creation, stores itself as the static instance and initialises the
 * Parse SDK. It then subscribes to a push channel, saves the GCM sender id once per install, and
 * configures the shared ImageLoader. Static helpers start, stop and detect EmojiService, and
 * BootCompleteBroadcastReceiver calls startEmojiService.
 */
package com.valsaro.tmojis.main;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import constants.GcmConstants;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;
import com.valsaro.tmojis.R;
import com.valsaro.tmojis.helpers.ImageTypes;
import com.valsaro.tmojis.helpers.LogHelper;
import com.valsaro.tmojis.helpers.PreferenceHelper;
import com.valsaro.tmojis.main.service.EmojiService;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public class TMobileApplication extends AnalyticsApplication {

	private static TMobileApplication instance;

	/**
	 * Read by EmojiService's foreground listener through isEmojiEnabled; it defaults to false.
	 */
	public boolean emojiEnabled;

	public static TMobileApplication getInstance() {
		return instance;
	}

	public static boolean isEmojiServiceRunning(Context context) {
		return isServiceRunning(context, EmojiService.class);
	}

	/**
	 * Scans every running service the ActivityManager reports, with no count limit, and matches on
	 * the fully qualified class name; returns false when none match.
	 */
	private static boolean isServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	public static void startEmojiService(Context context) {
		Intent i = new Intent(context, EmojiService.class);
		// The explicit component repeats the service's package and fully qualified class name;
		// stopEmojiService builds the same intent.
		i.setComponent(new ComponentName(context.getPackageName(), "com.valsaro.tmojis.main.service.EmojiService"));
		context.startService(i);
	}

	public static void stopEmojiService(Context context) {
		Intent i = new Intent(context, EmojiService.class);
		i.setComponent(new ComponentName(context.getPackageName(), "com.valsaro.tmojis.main.service.EmojiService"));
		context.stopService(i);
	}

	public boolean isEmojiEnabled() {
		return emojiEnabled;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first so getInstance() returns this object to code run later in startup; it is null
		// until onCreate runs.
		instance = this;
			
		// Local datastore is on, keys come from string resources, and the server address comes
		// from the parse.server system property, with a fixed default when that is unset.
		Parse.Configuration.Builder builder = new Parse.Configuration.Builder(this)
				.enableLocalDataStore()
				.applicationId(getString(R.string.parse_key))
				.clientKey(getString(R.string.parse_secret))
				.server(System.getProperty("parse.server", "https://parseapi.back4app.com"));
		
		Parse.initialize(builder.build());

		// Subscribing runs in the background; the callback only logs, and startup goes on whether
		// it succeeds or not.
		ParsePush.subscribeInBackground("tmobile_channel", new SaveCallback() {
			@Override
			public void done(ParseException e) {
				if (e == null) {
					LogHelper.logInfo(TMobileApplication.class, "successfully subscribed to the broadcast channel.");
				} else {
					LogHelper.logError(TMobileApplication.class, "failed to subscribe for push", e);
				}
			}
		});


		// The preference flag makes this run once per install; the flag is set at once, without
		// waiting for the background save to finish.
		if (!PreferenceHelper.isSenderIdRegistered(this)) {
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			// save the senderId for this installation
			installation.put("GCMSenderId", GcmConstants.senderId);
			installation.saveInBackground();
			PreferenceHelper.setSenderIdRegistered(this, true);
		}

		// Runs on every launch, so the push preference is reset to false each time the app starts.
		PreferenceHelper.setPushEnabled(getApplicationContext(), false);

		// configure the loader and initialise it
		ImageLoaderConfiguration.Builder loaderBuilder = new ImageLoaderConfiguration.Builder(this);
		// Three threads, one cached size per image in memory, MD5 disk file names, a 40 MB disk
		// cache (40 * 1024 * 1024 = 41,943,040 bytes), and LIFO so the newest request loads first.
		loaderBuilder.threadPoolSize(3);
		loaderBuilder.denyCacheImageMultipleSizesInMemory();
		loaderBuilder.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		loaderBuilder.diskCacheSize(40 * 1024 * 1024);
		loaderBuilder.tasksProcessingOrder(QueueProcessingType.LIFO);
		// The loader must be initialised before any screen asks it to display an image.
		ImageLoader.getInstance().init(loaderBuilder.build());
		z.a_2.l(this);
		
		ImageTypes.init();
	}
}
