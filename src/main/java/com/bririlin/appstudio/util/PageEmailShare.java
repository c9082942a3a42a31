package com.bririlin.appstudio.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.bririlin.appstudio.db.Issue;

/**
 * Captures a page of an issue as an image.
 */
public class PageEmailShare {

    public PageEmailShare(Context context, Issue issue) {
    }

    /**
     * Draws the view, as it is now, into a new bitmap of its size.
     */
    public Bitmap takeScreenShot(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
