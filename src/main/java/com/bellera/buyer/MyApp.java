package com.bellera.buyer;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.provider.Settings;

import com.bellera.client.Client;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Locale;

/**
 * The application: one Client for the whole app, the app's version and device id, the chosen
 * language and the analytics trackers.
 */
public class MyApp extends Application {

    /**
     * Trackers by purpose; only the app-wide one is used.
     */
    public enum TrackerName {
        APP_TRACKER
    }

    /**
     * Set in the constructor, before any activity class loads, so BaseActivity's static fields
     * can read resources through it.
     */
    private static MyApp sInstance;

    private Client mClient;

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    public MyApp() {
        sInstance = this;
    }

    public static MyApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mClient = new Client(this);
    }

    public Client getClient() {
        return mClient;
    }

    /**
     * The versionName, which Utils.isAvailableVersion compares with the server's version.
     */
    public String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Applies the language the user picked to the app's resources.
     */
    public void changeLocale(Locale locale) {
        Locale.setDefault(locale);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getPackageName()));
        }
        return mTrackers.get(trackerId);
    }
}
