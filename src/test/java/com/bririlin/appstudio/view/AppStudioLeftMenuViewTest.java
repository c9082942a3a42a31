/*
 * Tests the left drawer menu as several screens show it. It covers where each item leads, the
 * highlight on the current screen's item, the width of a menu inflated without layout params,
 * which sections the config flags show, and the currently reading and browse sections. tap opens
 * the drawer through the home option, clicks a section, and advances the main looper by the close
 * animation time before reading the next started activity. tearDown resets static flags so later
 * tests see the defaults.
 */
package com.bririlin.appstudio.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.AppStudioSettingsActivity;
import com.bririlin.appstudio.activities.DownloadedActivity;
import com.bririlin.appstudio.activities.FeaturedManagerActivity;
import com.bririlin.appstudio.activities.FeaturedManagerActivityTest;
import com.bririlin.appstudio.activities.StoreActivity;
import com.bririlin.appstudio.activities.TabletBookmarkListActivity;
import com.bririlin.appstudio.activities.TabletNoteActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppStudioLeftMenuViewTest {

    @After
    public void tearDown() {
        Constants.ENABLE_MULTI_PUB = false;
        Constants.SINGLE_ISSUE_APP = false;
        // A static field on the core, so it would otherwise carry into other tests.
        AppStudioCore.mShouldCurrentlyReadingVisible = false;
    }

    private static Activity start(Class<? extends Activity> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** Opens the drawer, taps the item: the drawer closes at once, the move comes after it. */
    private static Intent tap(Activity activity, int section) {
        // Selecting the home item is what opens the drawer.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // The section's parent is taken as the menu container. It must be visible after opening
        // and gone right after the click.
        View menu = (View) activity.findViewById(section).getParent();
        assertEquals(View.VISIBLE, menu.getVisibility());
        activity.findViewById(section).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppStudioLeftMenuView.CLOSE_DRAWER_ANIMATION_TIME));
        // Returns null when nothing was started, as when a screen's own item is tapped.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        Activity featured = start(FeaturedManagerActivity.class);
        assertNull(tap(featured, R.id.featured_section));
        assertEquals(StoreActivity.class.getName(), target(tap(featured, R.id.store_section)));
        assertEquals(TabletBookmarkListActivity.class.getName(), target(tap(featured, R.id.bookmark_section)));
        assertEquals(TabletNoteActivity.class.getName(), target(tap(featured, R.id.note_section)));
        assertEquals(DownloadedActivity.class.getName(), target(tap(featured, R.id.library_section)));
        assertEquals(AppStudioSettingsActivity.class.getName(), target(tap(featured, R.id.setting_section)));
        // Privacy policy is clicked without the drawer step or any idling, and its ACTION_VIEW
        // intent with the privacy_link string is read at once.
        featured.findViewById(R.id.privacy_policy_section).performClick();
        Intent privacy = shadowOf(featured).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(featured.getString(R.string.privacy_link), privacy.getDataString());
    }

    @Test
    public void activeItemIsHighlighted() {
        // Each row pairs a section with its text view, in the same order as screens.
        int[][] items = { { R.id.featured_section, R.id.featured_text }, { R.id.store_section, R.id.store_text },
                { R.id.library_section, R.id.library_text }, { R.id.bookmark_section, R.id.bookmark_text },
                { R.id.note_section, R.id.note_text } };
        Class<?>[] screens = { FeaturedManagerActivity.class, StoreActivity.class, DownloadedActivity.class,
                TabletBookmarkListActivity.class, TabletNoteActivity.class };
        for (int i = 0; i < screens.length; i++) {
            Activity activity = start((Class<? extends Activity>) screens[i]);
            // The active item takes theme colour 9 as its background and colour 8 as its text
            // colour.
            assertEquals(ThemeManager.getColorInt(9), ((ColorDrawable) activity.findViewById(items[i][0]).getBackground()).getColor());
            assertEquals(ThemeManager.getColorInt(8), ((TextView) activity.findViewById(items[i][1])).getCurrentTextColor());
            // Tapping the screen's own item only closes the drawer.
            assertNull(tap(activity, items[i][0]));
        }
    }

    @Test
    public void menuInflatedWithoutLayoutParamsTakesItsWidthOnceAttached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Inflated with no root, so the view starts without layout params of its own.
        View menu = LayoutInflater.from(activity).inflate(R.layout.left_menu, null);
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(menu, new FrameLayout.LayoutParams(10, 10));
        activity.setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        // Once attached and laid out, the width becomes 80% of the device width, truncated. A
        // 1000-pixel device gives 800 instead of the 10 set at attach time.
        assertEquals((int) (AppStudioCore.getInstance().getDeviceWidth() * 0.80), menu.getLayoutParams().width);
    }

    @Test
    public void sectionsFollowTheConfiguration() {
        Activity activity = start(FeaturedManagerActivity.class);
        // By default the featured section is hidden and the account section is shown.
        assertEquals(View.GONE, visibility(activity, R.id.featured_section));
        assertEquals(View.VISIBLE, visibility(activity, R.id.account_section));

        Constants.SINGLE_ISSUE_APP = true;
        activity = start(FeaturedManagerActivity.class);
        // A single-issue app hides store, library, bookmarks, notes and account.
        for (int id : new int[] { R.id.store_section, R.id.library_section, R.id.bookmark_section, R.id.note_section,
                R.id.account_section }) {
            assertEquals(View.GONE, visibility(activity, id));
        }

        Constants.SINGLE_ISSUE_APP = false;
        Constants.ENABLE_MULTI_PUB = true;
        activity = start(FeaturedManagerActivity.class);
        assertEquals(View.VISIBLE, visibility(activity, R.id.featured_section));
        assertEquals(View.GONE, visibility(activity, R.id.store_section));
        assertEquals(View.GONE, visibility(activity, R.id.library_section));
        // With multi-pub, the featured screen hides store and library, but the store screen shows
        // library.
        assertEquals(View.VISIBLE, visibility(start(StoreActivity.class), R.id.library_section));
    }

    @Test
    public void currentlyReadingShowsTheLastViewedIssueWithItsCover() throws Exception {
        // Creates an issue with the identifier last through FeaturedManagerActivityTest's helper,
        // which the flag and identifier below then point at.
        FeaturedManagerActivityTest.issue(null, "last", 0, 1L, null);
        AppStudioCore.getInstance().getApplicationConfigManager().setLastViewedIssueIdentifier("last");
        // Set before the activity is built, since the section's visibility is checked straight
        // after setup.
        AppStudioCore.mShouldCurrentlyReadingVisible = true;

        ActivityController<FeaturedManagerActivity> controller = Robolectric.buildActivity(FeaturedManagerActivity.class).setup();
        Activity activity = controller.get();
        assertEquals(View.VISIBLE, visibility(activity, R.id.current_reading_section));
        assertEquals("Currently reading Title last", ((TextView) activity.findViewById(R.id.current_reading_text)).getText().toString());
        controller.windowFocusChanged(true);
        // The window gets focus first, then the test waits on the cover image view through the
        // same helper class.
        FeaturedManagerActivityTest.waitForImage((ImageView) activity.findViewById(R.id.current_issue_image));

        Intent pageView = tap(activity, R.id.current_reading_section);
        // The tap starts a screen carrying the issue's identifier under the
        // page_view_activity_extra_issue key.
        assertEquals("last", pageView.getStringExtra("page_view_activity_extra_issue"));
    }

    @Test
    public void browseOpensTheLastVisitedPublication() throws Exception {
        Constants.ENABLE_MULTI_PUB = true;
        ApplicationConfig pub = new ApplicationConfig();
        pub.url = "file:///pub.json";
        pub.displayName = "Pub";
        pub.save(AppStudioCore.getInstance().getWritableDatabase());
        Intent intent = new Intent().putExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, (long) pub._id);
        // Opening StoreActivity with this config id makes Pub the last visited publication that
        // the featured screen's browse section reads.
        Robolectric.buildActivity(StoreActivity.class, intent).setup();

        Activity activity = start(FeaturedManagerActivity.class);
        assertEquals(View.VISIBLE, visibility(activity, R.id.browse_section));
        assertEquals("Browse Pub", ((TextView) activity.findViewById(R.id.browse_text)).getText().toString());
        Intent store = tap(activity, R.id.browse_section);
        assertEquals(StoreActivity.class.getName(), target(store));
        // The extra is read with -1 as default, so a missing id would fail the match with the
        // saved id.
        assertEquals((long) pub._id, store.getLongExtra(AppStudioLeftMenuView.EXTRA_KEY_CONFIG_ID, -1));
    }
}
