/*
 * Runs onTick at a fixed interval on the Looper of the thread that built the timer. start cancels
 * any run in progress, records the start time and posts the first tick at once. Each tick reposts
 * itself after mInterval until cancel.
 */
package com.bellera.utils;

import android.os.Handler;

public abstract class SimpleTimer {
	
	private final long mInterval;
	private final Handler mHandler;
	
	private long mStarted;
	
	private final Runnable mTickRunnable = new Runnable() {
		public void run() {
			synchronized(SimpleTimer.this) {
				onTick();
				mHandler.postDelayed(this, mInterval);
			}
		}
	};

	public long getStarted() {
		return mStarted;
	}

	public SimpleTimer(long interval) {
		mInterval = interval;
		// Handler() binds to the current thread's Looper, so the timer must be constructed on a
		// thread that has one.
		mHandler = new Handler();
	}
	
	public abstract void onTick();

	public void onCanceled(){}
	
	public final synchronized void start() {
		cancel();
		mStarted = System.currentTimeMillis();
		mHandler.post(mTickRunnable);
	}
	
	public final void cancel() {
		mHandler.removeCallbacks(mTickRunnable);
		onCanceled();
		mStarted = 0;
	}
}
