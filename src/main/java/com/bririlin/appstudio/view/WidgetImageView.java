package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.bririlin.appstudio.AppStudioCore;

import java.io.File;

import org.json.JSONObject;

/**
 * An image placed on a page by the page's widget block: {"type": "image-widget", "x", "y",
 * "width", "height", "src"}, the source relative to the page folder or an http(s) URL.
 */
public class WidgetImageView extends ImageView {

    public WidgetImageView(Context context, JSONObject json, String pagePath) {
        super(context);
        setLayoutParams(layoutParams(json, context.getResources().getDisplayMetrics().density));
        setScaleType(ScaleType.FIT_XY);
        String src = json.optString("src", null);
        if (src != null) {
            String path = resolve(src, pagePath);
            if (path.startsWith("http")) {
                AppStudioCore.getInstance().getImageDownloader().download(this, new String[] { path });
            } else {
                setImageBitmap(BitmapFactory.decodeFile(path));
            }
        }
    }

    /**
     * A source as given when it is an http(s) URL or an absolute path, else the file in the page
     * folder.
     */
    static String resolve(String src, String pagePath) {
        return src.startsWith("http") || src.startsWith("/") ? src : pagePath + File.separator + src;
    }

    /**
     * The widget's place on the page, its page pixels ("x", "y", "width", "height") times scale.
     */
    @SuppressWarnings("deprecation")
    static AbsoluteLayout.LayoutParams layoutParams(JSONObject json, float scale) {
        return new AbsoluteLayout.LayoutParams(Math.round(json.optInt("width") * scale), Math.round(json.optInt("height") * scale),
                Math.round(json.optInt("x") * scale), Math.round(json.optInt("y") * scale));
    }
}
