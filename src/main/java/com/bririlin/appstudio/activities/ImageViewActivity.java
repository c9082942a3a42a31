package com.bririlin.appstudio.activities;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import com.bririlin.appstudio.AppStudioCore;

/**
 * Shows one image full screen: the file or http(s) URL of extra IMAGE_PATH_KEY.
 */
public class ImageViewActivity extends AppStudioActivity {

    public static final String IMAGE_PATH_KEY = "com.bririlin.appstudio.activities.ImageViewActivity.IMAGE_PATH_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);
        String path = getIntent().getStringExtra(IMAGE_PATH_KEY);
        if (path != null) {
            if (path.startsWith("http")) {
                AppStudioCore.getInstance().getImageDownloader().download(imageView, new String[] { path });
            } else {
                imageView.setImageBitmap(BitmapFactory.decodeFile(path));
            }
        }
    }
}
