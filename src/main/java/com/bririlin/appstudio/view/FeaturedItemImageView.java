/*
 * An ImageView subclass with just the two standard constructors, so layouts can inflate it and the
 * image downloader can take this type.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The cover image of an issue.
 */
public class FeaturedItemImageView extends ImageView {

    public FeaturedItemImageView(Context context) {
        super(context);
    }

    public FeaturedItemImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
