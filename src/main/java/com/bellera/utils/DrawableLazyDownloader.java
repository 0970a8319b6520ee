package com.bellera.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images by url off the main thread into image views, keeping them in a memory cache.
 */
public class DrawableLazyDownloader {

    private static final int TIMEOUT = 15 * 1000;

    /** The app's web address; the setting bellera.web, where it is set, points it elsewhere. */
    private static final String WEB = "https://appservice.example/";

    /** The characters a url keeps as they are; others, such as the QR text's "|", are escaped. */
    private static final String URL_CHARS = "@#&=*+-_.,:!?()/~'%";

    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(
            (int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);

    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows the placeholder, then the image at the url once it has arrived, if the view still
     * waits for that url.
     *
     * @param keepPlaceholder true to keep the placeholder when the image can't be had (user
     *                        photos and logos); false leaves the view empty then
     */
    public void loadDrawable(final String url, final ImageView imageView, final Drawable placeholder,
                             final boolean keepPlaceholder) {
        imageView.setTag(url);
        Bitmap cached = url == null ? null : sCache.get(url);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        imageView.setImageDrawable(placeholder);
        if (url == null) {
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap != null) {
                    sCache.put(url, bitmap);
                }
                mUiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!url.equals(imageView.getTag())) {
                            return;
                        }
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else if (!keepPlaceholder) {
                            imageView.setImageDrawable(null);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            String web = System.getProperty("bellera.web");
            connection = (HttpURLConnection) new URL(Uri.encode(web == null ? url : url.replace(WEB, web), URL_CHARS))
                    .openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            InputStream stream = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            Logger.e("DrawableLazyDownloader", "download", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
