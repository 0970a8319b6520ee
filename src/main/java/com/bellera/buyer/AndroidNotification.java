/*
 * A screen with no layout that handles a notification or link tap, stores what it carries in the
 * Client and then closes. A balance-history extra, when present, takes priority and sets only that
 * flag. Otherwise the data URI is checked against four configured hosts, and its last path segment
 * is saved as the cause uid. When this activity is alone in its task, it restarts the task at
 * SplashActivity so the app opens normally.
 */
package com.bellera.buyer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;

import com.bellera.client.Client;

import org.apache.commons.lang3.StringUtils;

public class AndroidNotification extends Activity {

    private static final String TAG = AndroidNotification.class.getSimpleName();

    private Client mClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mClient = MyApp.getInstance().getClient();

        final Intent intent = getIntent();
        if (intent != null) {

            // The extra's presence alone chooses this branch, so any URI in the same intent is
            // ignored.
            if (intent.hasExtra("PUSH_OPEN_BALANCE_HISTORY")) {
                final boolean showBalanceHistory = intent.getBooleanExtra("PUSH_OPEN_BALANCE_HISTORY", false);
                mClient.setShowBalanceHistory(showBalanceHistory);
            } else {

                final Uri intentData = intent.getData();
                String scheme = null;
                String host = null;
                String lastPathSegment = null;
                // Without data, host and segment stay null. equalsIgnoreCase against the non-null
                // host strings is then false, so nothing is stored.
                if (intentData != null) {
                    scheme = intentData.getScheme();
                    host = intentData.getHost();
                    lastPathSegment = intentData.getLastPathSegment();
                }
                // The host must match one of the four configured names, ignoring case, and the
                // last segment must be non-blank. For a URI with the es_host name and path
                // "/x/abc", the stored uid is "abc".
                if ( (StringUtils.equalsIgnoreCase(host, getString(R.string.es_host)) ||
                        StringUtils.equalsIgnoreCase(host, getString(R.string.es_www_host)) ||
                        StringUtils.equalsIgnoreCase(host, getString(R.string.qb_host)) ||
                        StringUtils.equalsIgnoreCase(host, getString(R.string.qb_www_host))) &&
                        (StringUtils.isNotBlank(lastPathSegment))) {
                    mClient.setDonateCauseUid(lastPathSegment);
                }
            }
        }

        // isTaskRoot is true when no other activity lies below this one. makeRestartActivityTask
        // clears the task and starts SplashActivity as its new root.
        if (isTaskRoot()) {
            final Intent i = new Intent(this, SplashActivity.class);
            final ComponentName cn = i.getComponent();
            final Intent restartIntent = IntentCompat.makeRestartActivityTask(cn);
            startActivity(restartIntent);
        }

        // Always finishes, so this activity never stays visible, whichever branch ran.
        finish();
    }

}
