/*
 * Shows an advertisement pushed to the device as a dialog-sized window. onCreate wakes the screen,
 * disables the keyguard, and fills the text and image views from the intent extras that
 * GcmMessageHandler set. The wake lock and keyguard lock are held from onCreate until onDestroy. A
 * new intent rebuilds the activity through recreate. The back key is swallowed, so only the two
 * buttons close the window.
 */
package com.bellera.gcm;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellera.buyer.R;
import com.bellera.utils.DrawableLazyDownloader;

public class PushDialogActivity extends Activity implements OnClickListener {

	/**
	 * Acquired in onCreate and released in onDestroy, so it is held for the whole life of the
	 * window.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Disabled in onCreate and re-enabled in onDestroy.
	 */
	private KeyguardManager.KeyguardLock mKeyguardLock;

	private final DrawableLazyDownloader downloader = new DrawableLazyDownloader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A window feature request has to come before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		mKeyguardLock = km.newKeyguardLock("MyKeyguardLock");
		// Lifting the keyguard lets the advertisement be seen without unlocking the device first.
		mKeyguardLock.disableKeyguard();

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at once, and ON_AFTER_RELEASE keeps it lit a
		// little after the lock is released.
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
		mWakeLock.acquire();

		setContentView(R.layout.activity_dialog);
		// The dialog layout spans the screen width and only as much height as its content needs.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		Intent intent = getIntent();

		TextView tvShort = (TextView) findViewById(R.id.tvDialogContentShort);
		TextView tvFull = (TextView) findViewById(R.id.tvDialogContentLong);
		ImageView imgPhoto = (ImageView) findViewById(R.id.tvDialogContentImage);

		if (intent != null) {
			// Any failure while reading the extras or starting the image load leaves the views as
			// the layout defines them, with no error shown.
			try {
				String textShort = intent.getStringExtra(GcmMessageHandler.EXTRA_TEXT);
				String textFull = intent.getStringExtra(GcmMessageHandler.EXTRA_DESCRIPTION);
				String photoUrl = intent.getStringExtra(GcmMessageHandler.EXTRA_PHOTO);

				tvShort.setText(textShort);
				tvFull.setText(textFull);
				// The photo URL may be null when the push had no photo extra.
				downloader.loadDrawable(photoUrl, imgPhoto, null, false);

			} catch (Exception ex) {}
		}

		findViewById(R.id.btnFirstButton).setOnClickListener(this);
		findViewById(R.id.btnSecondButton).setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		// These are paired with the acquire and the disable in onCreate.
		mWakeLock.release();
		mKeyguardLock.reenableKeyguard();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A later advertisement reaches the dialog already on top; it is shown anew with that one.
		setIntent(intent);
		// recreate runs onDestroy and then onCreate, so the locks are released and taken again and
		// the views are filled from the new intent.
		recreate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both buttons only close the window; neither one acts on the advertisement.
		case R.id.btnFirstButton:
			finish();
			break;
		case R.id.btnSecondButton:
			finish();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the window can't be dismissed with it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
