/*
 * Drives FeaturedManagerActivity with standard subscription on. The first test checks that the
 * header's login view, the left menu's account line and the account manager stay in step through a
 * refused login, a login and a logout. A granted login is produced by storing the account email in
 * the user settings preferences and sending SUBSCRIPTION_LOGIN. The second test checks that
 * checkingLatestIssues rebuilds the featured list from the database.
 */
package com.bririlin.appstudio.util.subscription;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.FeaturedManagerActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.appstudio.view.SubscriptionLoginView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionAccountTest {

    private FeaturedManagerActivity activity;

    @Before
    public void setUp() {
        // Local subscription on: the featured header offers the log-in.
        Constants.ENABLE_STANDARD_SUBSCRIPTION = true;
        // Built after the flag is set so its header shows the login view.
        activity = Robolectric.buildActivity(FeaturedManagerActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Constants.ENABLE_STANDARD_SUBSCRIPTION = false;
    }

    private String accountLine() {
        return ((TextView) activity.findViewById(R.id.account_text)).getText().toString();
    }

    private ViewGroup header() {
        return (ViewGroup) activity.findViewById(R.id.subs_header_content_container);
    }

    @Test
    public void loginIsRefusedAndMenuAndLoginViewFollowLoginAndLogout() {
        ((SubscriptionLoginView) header().getChildAt(0)).findViewById(R.id.subs_login_button).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        // The form's view holds the email field and then the password field as its first two
        // children.
        ViewGroup fields = (ViewGroup) shadowOf(form).getView();
        ((EditText) fields.getChildAt(0)).setText("reader@example.com");
        ((EditText) fields.getChildAt(1)).setText("secret");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper delivers the login result, which appears as a new dialog with the
        // login_failed message.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_failed), shadowOf(failed).getMessage().toString());
        assertFalse(AppStudioCore.getInstance().getAccountManager().isLogin());
        assertEquals("Log in", accountLine());

        // A login as the service would grant it.
        SharedPreferencesHelper.getUsersSettingsPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SubscriptionAccount.ACCOUNT_EMAIL_PREFERENCE, "reader@example.com").commit();
        AppStudioCore.getEventCentre().send("SUBSCRIPTION_LOGIN", new Bundle());
        // The line shows the stored email, three spaces and "Log out", and the header's login view
        // is removed.
        assertEquals("reader@example.com   Log out", accountLine());
        assertEquals(0, header().getChildCount());

        // Tapping the account line while logged in logs out. The check waits for the drawer's
        // close time because the action follows the drawer animation.
        activity.findViewById(R.id.account_section).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppStudioLeftMenuView.CLOSE_DRAWER_ANIMATION_TIME));
        assertFalse(AppStudioCore.getInstance().getAccountManager().isLogin());
        assertEquals("Log in", accountLine());
        assertTrue(header().getChildAt(0) instanceof SubscriptionLoginView);
    }

    @Test
    public void checkingLatestIssuesEndsWithTheListRebuilt() throws Exception {
        ListView list = (ListView) activity.findViewById(R.id.featured_list);
        // The row count taken before the save is the baseline for the rebuilt list.
        int rows = list.getAdapter().getCount();
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        Issue issue = new Issue();
        issue.setIdentifier("new");
        issue.save(db);

        activity.checkingLatestIssues();
        // The new issue adds one row, and the first item after the header views is an Issue.
        assertEquals(rows + 1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(list.getHeaderViewsCount()) instanceof Issue);
    }
}
