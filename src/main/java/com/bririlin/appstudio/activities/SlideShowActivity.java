package com.bririlin.appstudio.activities;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bririlin.appstudio.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page's image gallery, one image a swipe. Extras: slide_show_activity_gallery_json, the
 * gallery as {"images": ["a.jpg", ...]}, and slide_show_activity_image_prefix, the folder the
 * image names are relative to.
 */
public class SlideShowActivity extends AppStudioActivity {

    private static final String TAG = "SlideShowActivity";

    public static final String IMAGE_PREFIX_KEY = "slide_show_activity_image_prefix";
    public static final String GALLERY_JSON_KEY = "slide_show_activity_gallery_json";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String prefix = getIntent().getStringExtra(IMAGE_PREFIX_KEY);
        JSONArray images = new JSONArray();
        try {
            images = new JSONObject(getIntent().getStringExtra(GALLERY_JSON_KEY)).getJSONArray("images");
        } catch (Exception e) {
            Log.w(TAG, "Could not read the gallery", e);
        }
        final String[] paths = new String[images.length()];
        for (int i = 0; i < paths.length; i++) {
            String image = images.optString(i);
            paths[i] = prefix == null || image.startsWith("/") ? image : prefix + image;
        }
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return paths.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setImageBitmap(BitmapFactory.decodeFile(paths[position]));
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }
}
