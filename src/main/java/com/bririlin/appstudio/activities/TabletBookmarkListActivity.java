package com.bririlin.appstudio.activities;

/**
 * The bookmarks screen as a list.
 */
public class TabletBookmarkListActivity extends TabletBookmarkActivity {
}
