package com.pellavik.grap.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.pellavik.grap.content.data.SqlDataSource;
import com.pellavik.grap.util.log.Logger;

/**
 * Started by Statist while the app is used: records a usage entry for the app's package when
 * created and finalizes it with the duration when destroyed.
 */
public class AnalyticsService extends Service {

	private static final String TAG = AnalyticsService.class.getSimpleName();

	private long mEntryId;
	private long mStartedAt;

	@Override
	public void onCreate() {
		super.onCreate();
		mStartedAt = SystemClock.elapsedRealtime();
		mEntryId = SqlDataSource.getInstance(this).insertEntry(getPackageName(), System.currentTimeMillis());
		Logger.info(TAG, "Usage entry " + mEntryId + " started for " + getPackageName());
	}

	@Override
	public void onDestroy() {
		long duration = (SystemClock.elapsedRealtime() - mStartedAt) / 1000;
		SqlDataSource.getInstance(this).finalizeEntry(mEntryId, duration);
		Logger.info(TAG, "Usage entry " + mEntryId + " finalized after " + duration + " s");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
