/*
 * Static helpers for display and density queries, network and camera checks, version comparison,
 * country and language indexes, the phone number, image loading and toasts. loadPhotoFromSD and
 * scaleImage decode an image in two passes, using calculateInSampleSize to downsample toward
 * 650x400. bitmapToString then compresses the result to JPEG and returns it as Base64 text. Every
 * toast overload ends in the four-argument String form, which shows a custom layout placed a
 * quarter of the screen height below the top.
 */
package com.bellera.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.bellera.buyer.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class Utils {

    /**
     * Index returned by getDefaultCountry when the SIM code matches nothing, and by getIndexCode
     * for codes that start with 1 or +1.
     */
    private static final int DEFAULT_COUNTRY_INDEX = 233;

    public static int getDisplayHeight(Context context) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height;
        // Display.getSize exists from API 13 (HONEYCOMB_MR2); older devices use getHeight instead.
        // Both results are in pixels.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            height = size.y;
        } else {
            height = display.getHeight();
        }
        return height;
    }

    public static boolean isInetConnected(Context context) {
        boolean result = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
            // A network that is still connecting counts as connected, so true does not mean
            // traffic can already flow.
            if (nInfo != null &&  nInfo.isConnectedOrConnecting()) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isMDPI(Context context){
        // True only for the medium and low density buckets; DENSITY_HIGH and above give false.
        return context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM || context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW;
    }

    public static boolean isAvailableVersion(String appVersion, String currentVersion){
        // A blank currentVersion always passes. Otherwise the dot-separated parts are compared as
        // numbers, a missing part counting as 0, so appVersion must be non-null. Example: "1.10"
        // against "1.9" gives true.
        if (StringUtils.isBlank(currentVersion)) {
            return true;
        }
        String[] app = appVersion.split("\\."), current = currentVersion.split("\\.");
        for (int i = 0; i < Math.max(app.length, current.length); i++) {
            // NumberUtils.toInt returns 0 for text that is not a number, so "1.beta" compares the
            // same as "1.0".
            int difference = NumberUtils.toInt(i < app.length ? app[i] : "0")
                    - NumberUtils.toInt(i < current.length ? current[i] : "0");
            if (difference != 0) {
                return difference > 0;
            }
        }
        // Equal versions also count as available; for example, "2.0" against "2" differs at no
        // part and returns true.
        return true;
    }

    public static int getDefaultCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country ISO is upper-cased before it is compared with the entries of
        // R.array.country_iso.
        String countryCode = tm.getSimCountryIso().toUpperCase();
        String[] countryIso = context.getResources().getStringArray(R.array.country_iso);
        int countryIndex = -1;

        for (int i = 0; i < countryIso.length; i++) {
            // The loop has no break, so if the array holds the code twice, the last matching index
            // wins.
            if (countryCode.equals(countryIso[i])) {
                countryIndex = i;
            }
        }
        // Any code with no match, such as an empty one from a device without a SIM, falls back to
        // DEFAULT_COUNTRY_INDEX.
        if (countryIndex < 0)
            countryIndex = DEFAULT_COUNTRY_INDEX;
        return countryIndex;
    }

    public static int getIndexCode(String code){
        if(StringUtils.isNotBlank(code)) {
            // Only prefixes are checked, and the 1 test runs first, so "144" gives
            // DEFAULT_COUNTRY_INDEX. "44..." and "+44..." give 0; blank or any other code gives
            // -1.
            if (code.startsWith("+1") || code.startsWith("1"))
                return DEFAULT_COUNTRY_INDEX;
            else if(code.startsWith("+44") || code.startsWith("44"))
                return 0;
        }
        return -1;
    }

    public static String getMyPhoneNumber(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager)
                context.getSystemService(Context.TELEPHONY_SERVICE);
        String yourNumber = telephonyManager.getLine1Number();
        // An empty number becomes null, so callers test only for null; getLine1Number can itself
        // also return null.
        if(yourNumber!=null && yourNumber.length()==0) yourNumber = null;
        return yourNumber;
    }

    public static boolean isCameraAvailable(Context context){
        boolean result = false;
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Any installed activity that answers ACTION_IMAGE_CAPTURE counts as a camera. An
            // exception from the query yields false.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (list.size() > 0) {
                result = true;
            }
        } catch (Exception e) {}
        return result;
    }


    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // For 1300x800 with a 650x400 limit, width is the larger side, so the result is 1300/650 =
        // 2. Division rounds down, so a 1200-wide image gives 1 and is not downsampled at all.
        if (height > reqHeight || width > reqWidth) {
            if (height > width) {
                inSampleSize = height / reqHeight;
            } else {
                inSampleSize = width / reqWidth;
            }
        }
        return inSampleSize;
    }


    public static String getPath(Activity activity, Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        // managedQuery ties the cursor's lifecycle to the activity, which is why it is not closed
        // here.
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        // Only the first row is read; an empty cursor gives null.
        if (cursor != null && cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.getString(column_index);
        }
        return null;
    }

    public static String loadPhotoFromSD(final Activity activity, String path, Runnable errorRunnable){
        String result = null;
        // A blank path posts errorRunnable to the UI thread and returns null. A missing file, a
        // directory or a failed decode also return null, but without running errorRunnable.
        if(StringUtils.isBlank(path))
            activity.runOnUiThread(errorRunnable);
        else {
            File f = new File(path);
            if (f.exists() && !f.isDirectory()) {

                int MAX_IMAGE_WIDTH = 650;
                int MAX_IMAGE_HEIGHT = 400;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode only reads the image size into options and allocates no
                    // pixels. The second decode uses the computed sample size.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    options.inSampleSize = calculateInSampleSize(options, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
                    options.inJustDecodeBounds = false;
                    // decodeFile returns null for data it cannot read, and bitmapToString turns
                    // that null into a null result.
                    result = bitmapToString(BitmapFactory.decodeFile(path, options));
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    public static String scaleImage(final Activity activity, byte[] data, Runnable errorRunnable){
        String result = null;
        // data must be non-null. An empty array runs errorRunnable on the UI thread, while data
        // that cannot be decoded returns null with no callback.
        if(data.length==0)
            activity.runOnUiThread(errorRunnable);
        else{
            int MAX_IMAGE_WIDTH = 650;
            int MAX_IMAGE_HEIGHT = 400;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
                options.inSampleSize = calculateInSampleSize(options, MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT);
                options.inJustDecodeBounds = false;
                result = bitmapToString(BitmapFactory.decodeByteArray(data, 0, data.length, options));
            } catch (Exception e) {}
        }
        return result;
    }

    private static String bitmapToString(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 85, then recycles the bitmap, so the caller must not use
        // the passed bitmap afterwards.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
        if(!bitmap.isRecycled())
            bitmap.recycle();
        // Base64.DEFAULT wraps its output with line breaks, so the returned string contains
        // newlines.
        return Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
    }

    public static void showToast(Context context, LayoutInflater inflater, String text){
        showToast(context, inflater, text, false);
    }

    public static void showToast(Context context, LayoutInflater inflater, int res){
        showToast(context, inflater, context.getString(res), false);
    }

    public static void showToastLong(Context context, LayoutInflater inflater, int res){
        // Five identical LENGTH_LONG toasts queue and show one after another, so the message stays
        // up about five times as long.
        showToast(context, inflater, context.getString(res), false);
        showToast(context, inflater, context.getString(res), false);
        showToast(context, inflater, context.getString(res), false);
        showToast(context, inflater, context.getString(res), false);
        showToast(context, inflater, context.getString(res), false);
    }
    public static void showToast(Context context, LayoutInflater inflater, int res, boolean red){
        showToast(context, inflater, context.getString(res), red);
    }

    public static void showToast(Context context, LayoutInflater inflater, String text, boolean red){
        // Every toast uses the toast_red layout; the red flag only changes the text color to
        // Color.RED.
        View layout = inflater.inflate(R.layout.toast_red, null);

        TextView textView = (TextView) layout.findViewById(R.id.text);
        textView.setText(text);
        if(red)
            textView.setTextColor(Color.RED);
        Toast toast = new Toast(context);
        // The toast is anchored to the top of the screen, shifted down by offset(context).
        toast.setGravity(Gravity.TOP, 0, offset(context));
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public static int offset(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // For example, a heightPixels of 1920 gives an offset of 480.
        return displayMetrics.heightPixels / 4;
    }
    
    public static int getLang(String lang){
    	int res = 0;
    	if(lang!=null){
    		// The match ignores case, so "EN" gives 0 and "Ru" gives 1. Null and every other
    		// language also give 0, the same as English.
    		if(lang.toLowerCase().equals("en")){
    			res = 0;	
    		}else if(lang.toLowerCase().equals("ru")){
    			res = 1;
    		}
    	}
    	return res;
    }

}
