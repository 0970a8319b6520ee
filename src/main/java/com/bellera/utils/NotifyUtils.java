/*
 * A single shared instance gives the app its sound, vibration and status-bar alerts. playSound
 * plays a raw message resource through the MediaPlayer held in mMediaPlayer; stopRingtone stops
 * and releases that same player. playSoundMoney plays a separate Ringtone on each call.
 * showNotification and hideNotification post and cancel one ongoing notification under a single
 * fixed id.
 */
package com.bellera.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.RemoteViews;

import com.bellera.buyer.R;

import org.apache.commons.lang3.StringUtils;

public class NotifyUtils {
	
	private final static int NOTIF_ID = 1232142124;
	
	protected Vibrator mVibrator;
	/**
	 * Vibration length in milliseconds, used by both playSound and playSoundMoney.
	 */
	public static final long VIBRO_TIME_MS = 500;
	private Context mContext;
	private MediaPlayer mMediaPlayer;
	private NotificationManager mNotifyManager;
	
	private static NotifyUtils mInstance;
	
	private String sound;
	private String money;
	
	public static NotifyUtils getInstance(Context context) {
		if (mInstance == null) {
			// The context from the first call is kept for the life of the instance; contexts
			// passed on later calls are ignored.
			mInstance = new NotifyUtils(context);
		}
		return mInstance;
	}
	
	private NotifyUtils(Context context) {
		mContext = context;
		mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// The sound fields are android.resource URIs that address the raw resources by their
		// numeric id.
		sound = "android.resource://com.bellera.client/" + R.raw.message;
		money = "android.resource://com.bellera.client/" + R.raw.money;
		
		mNotifyManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void playRingtone(String path, boolean looping) {
		if (StringUtils.isNotBlank(path)) {
			// A looping sound that is already playing is left alone and the new request is
			// dropped. A non-looping or stopped player is released and replaced.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying() && mMediaPlayer.isLooping()) {
				return;
			}
			try {
				Uri ringtone = Uri.parse(path);
				if (ringtone != null) {
					// The player it replaces is released, so its native resources go with it.
					if (mMediaPlayer != null) {
						mMediaPlayer.release();
					}
					mMediaPlayer = new MediaPlayer();
					mMediaPlayer.setDataSource(mContext, ringtone);
					boolean ringOn = true;
					AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
					// When the ring volume is 0 the player is created but never prepared or
					// started, so silent mode plays nothing.
					if (audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
						mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
						ringOn = true;
					} else {
						ringOn = false;
					}
					if (ringOn) {
						mMediaPlayer.setLooping(looping);
						// prepare() is synchronous and blocks the calling thread until the source
						// is ready.
						mMediaPlayer.prepare();
						mMediaPlayer.start();
					}
				}
			} catch (Exception e) {}
		}
	}
	
	public void stopRingtone() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			// Setting the field to null lets the next playRingtone create a fresh player.
			mMediaPlayer = null;
		}
	}
	
	public void vibro(long millis) {
		mVibrator.vibrate(millis);
	}
	
	public void playSound() {
		if (sound != null) {
			// Vibration happens whether or not the sound played, because the ring-volume check
			// covers only the sound.
			playRingtone(sound, false);
			vibro(VIBRO_TIME_MS);
		}
	}
	
	public void playSoundMoney() {
		if (money != null) {
			Uri alert = Uri.parse(money);
			// A new Ringtone is made on each call, outside mMediaPlayer, so stopRingtone does not
			// stop it.
			Ringtone r = RingtoneManager.getRingtone(mContext, alert);
			r.play();
			vibro(VIBRO_TIME_MS);
		}
	}
	
	public void showNotification(PendingIntent intent, String text, Bitmap photo) {
		try {
			Notification notification = new Notification(R.drawable.ic_launcher, mContext.getString(R.string.app_name), System.currentTimeMillis());
			notification.contentIntent = intent;
			// The ongoing flag keeps the user from clearing the notification; only
			// hideNotification removes it.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_bar);
			notification.contentView.setTextViewText(R.id.text, text);
			notification.contentView.setImageViewBitmap(R.id.photo, photo);
			// The id is the same on every call, so a new notification replaces the current one
			// instead of stacking.
			mNotifyManager.notify(NOTIF_ID, notification);
		} catch (Exception e) {
			Logger.e("NotifyUtils", "showNotification", e);
		}
	}
	
	public void hideNotification() {
		mNotifyManager.cancel(NOTIF_ID);
	}
	
}
