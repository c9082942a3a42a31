package com.bririlin.appstudio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bririlin.appstudio.AppStudioCore;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads images off the main thread and shows them on it.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows the first of the urls (http(s) or file) that gives an image. A view that is given
     * other urls in the meantime keeps the later image.
     */
    public void download(final ImageView imageView, final String[] urls) {
        imageView.setTag(urls);
        AppStudioCore.getInstance().getIssueImageExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(urls);
                if (bitmap != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (imageView.getTag() == urls) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }
                    });
                }
            }
        });
    }

    private Bitmap load(String[] urls) {
        for (String url : urls) {
            if (url == null) {
                continue;
            }
            try {
                InputStream in = new URL(url).openStream();
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        return bitmap;
                    }
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.w(TAG, "Failed to load image " + url, e);
            }
        }
        return null;
    }
}
