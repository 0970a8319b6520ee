/*
 * Turns one incoming push intent into one status-bar notification. onHandleIntent reads the string
 * extras and parses the numeric type. It picks the activity that opens on tap: PushDialogActivity
 * for advertisements, or AndroidNotification for the main and balance types, where the balance
 * types add an extra flag. notifyMsg then builds and posts the notification through the manager
 * obtained in onCreate. Handling ends by passing the intent back to GcmBroadcastReceiver.
 */
package com.bellera.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.bellera.buyer.AndroidNotification;
import com.bellera.buyer.R;
import com.bellera.utils.Logger;

import org.apache.commons.lang3.StringUtils;

public class GcmMessageHandler extends IntentService {

	public static final int MAIN_TYPE = 1;
	public static final int BALANCE_TYPE = 2;
	public static final int ADVERTISEMENT_TYPE = 3;
	public static final int BALANCE_TYPE_NO_COINS = 4;

	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_TEXT = "text";
	public static final String EXTRA_DESCRIPTION = "dscr";
	public static final String EXTRA_PHOTO = "photo";

	/**
	 * Every push reuses this one ID, so a new notification replaces the one already shown instead
	 * of stacking.
	 */
	private static final int PUSH_MSG_NOTIFICATION_ID = 77777;

	protected NotificationManager notifyMng;

	public GcmMessageHandler() {
		super("GcmMessageHandler");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notifyMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Bundle extras = intent.getExtras();
		// Stays -1 when the type extra is missing or not a number, e.g. "abc"; -1 matches no
		// branch, so nothing is posted.
		int msgType = -1;
		try {
			// The type arrives as a string, e.g. "3" parses to ADVERTISEMENT_TYPE; a missing,
			// non-numeric or non-String value is swallowed here.
			msgType = Integer.parseInt((String) extras.get(EXTRA_TYPE));
		} catch (Exception ex) {}

		String textShort = (String) extras.get(EXTRA_TEXT);
		String textFull = (String) extras.get(EXTRA_DESCRIPTION);
		String photoUrl = (String) extras.get(EXTRA_PHOTO);
		String uid = (String) extras.get("uid");

		Logger.d("GcmMessageHandler", "textShort(" + msgType + ") = " + textShort);
		Logger.d("GcmMessageHandler", "textFull = " + textFull);
		Logger.d("GcmMessageHandler", "photoUrl = " + photoUrl);

		Intent startIntent = new Intent(this, AndroidNotification.class);
		if (msgType == ADVERTISEMENT_TYPE) {
			startIntent = new Intent(this, PushDialogActivity.class);
			// NEW_TASK lets the activity start outside an activity context, and SINGLE_TOP sends a
			// later advertisement to an already visible dialog's onNewIntent.
			startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startIntent.putExtra(EXTRA_TEXT, textShort);
			startIntent.putExtra(EXTRA_DESCRIPTION, textFull);
			startIntent.putExtra(EXTRA_PHOTO, photoUrl);
			notifyMsg(msgType, textShort, textFull, startIntent);
		} else if (msgType == BALANCE_TYPE || msgType == BALANCE_TYPE_NO_COINS) {
			// Both balance types add this flag to the AndroidNotification intent; MAIN_TYPE opens
			// the same activity without it.
			startIntent.putExtra("PUSH_OPEN_BALANCE_HISTORY", true);
			notifyMsg(msgType, textShort, textFull, startIntent);
		} else if (msgType == MAIN_TYPE) {
			notifyMsg(msgType, textShort, textFull, startIntent);
		}
		// Passing the intent back lets the receiver release the wake lock it held for this
		// delivery, so this must come after the work.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	public void notifyMsg(int type, String msgShort, String msgFull, Intent intent) {
		// With request code 0 and FLAG_UPDATE_CURRENT, a later push for the same target activity
		// overwrites the extras of the earlier pending intent.
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Only advertisements are ongoing and so can't be swiped away; the custom sound plays only
		// for BALANCE_TYPE, while BALANCE_TYPE_NO_COINS gets the default tone.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(msgShort).setAutoCancel(true).setOngoing(type == ADVERTISEMENT_TYPE)
				.setSound(type == BALANCE_TYPE ? Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.push_balance) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setContentIntent(pi)
				.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);

		// A blank description leaves the notification showing only its title.
		if (StringUtils.isNotBlank(msgFull)) {
			builder.setContentText(msgFull);
		}
		notifyMng.notify(PUSH_MSG_NOTIFICATION_ID, builder.build());
	}
}
