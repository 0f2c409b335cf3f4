/*
 * Lazily creates a single FirebaseAnalytics instance for this application object, behind a
 * synchronized getter so concurrent callers share it.
 */
package com.valsaro.tmojis.main;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsApplication extends Application {

	public synchronized FirebaseAnalytics getAnalytics() {
		if (analytics == null) {
			analytics = FirebaseAnalytics.getInstance(this);
		}
		return analytics;
	}
	
	private FirebaseAnalytics analytics;
}
