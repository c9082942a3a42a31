/*
 * A left-menu screen that only shows an empty message: onCreate fills the empty_message view from
 * getEmptyMessage, which subclasses override along with getMenuIndex.
 */
package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;

/**
 * The bookmarks screen (with thumbnails). Nothing writes bookmarks, so it lists none.
 */
public class TabletBookmarkActivity extends BaseLeftMenuManagerFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.empty_message)).setText(getEmptyMessage());
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.user_items_activity;
    }

    /**
     * Returns a string resource id, since setText(int) treats its argument as one; subclasses
     * override it to show their own text.
     */
    protected int getEmptyMessage() {
        return R.string.no_bookmarks;
    }

    @Override
    protected int getMenuIndex() {
        return 2;
    }
}
