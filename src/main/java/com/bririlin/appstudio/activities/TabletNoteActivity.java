package com.bririlin.appstudio.activities;

import com.bririlin.appstudio.core.R;

/**
 * The notes screen. Nothing writes notes, so it lists none.
 */
public class TabletNoteActivity extends TabletBookmarkActivity {

    @Override
    protected int getEmptyMessage() {
        return R.string.no_notes;
    }

    @Override
    protected int getMenuIndex() {
        return 3;
    }
}
