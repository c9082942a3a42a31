/*
 * Drives the consent screen under Robolectric, both with and without the settings-mode extra.
 * Static Constants set before each launch decide which consent rows show and which push provider's
 * wording and preference apply; tearDown resets them. Choices are read back from the
 * "app_preferences" store, and USER_CONSENT events from the shared event centre are captured in a
 * list. Without the extra, back moves the task to the background; with it, back finishes the
 * screen.
 */
package com.bririlin.appstudio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.notification.NotificationConstants;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.mobileiq.common.event.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserConsentActivityTest {
    /**
     * JUnit builds a fresh test instance per test, so this list starts empty in every test.
     */
    private final List<Event> events = new ArrayList<>();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Constants.GA_TRACKING_ID = "UA-TEST-1";
        // Same preferences file the screen writes, so the assertions see its commits.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        AppStudioCore.getEventCentre().registerEventListener(events::add, "USER_CONSENT");
    }

    @After
    public void tearDown() {
        // Constants fields are static and outlive the test, so every one a test changes is put
        // back here before the next test or test class runs.
        Constants.GA_TRACKING_ID = "";
        Constants.ENABLE_CRASHLYTICS = false;
        Constants.PUSH_PROVIDER = "";
        Constants.SINGLE_ISSUE_APP = false;
    }

    private static int visibility(UserConsentActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void firstRunShowsConfiguredRowsAndContinueStoresChoices() {
        Constants.ENABLE_CRASHLYTICS = true;
        Constants.PUSH_PROVIDER = NotificationConstants.NOTIFICATION_PROVIDER_URBAN_AIRSHIP;
        // A refusal stored beforehand shows that a saved choice wins over the default of on.
        prefs.edit().putBoolean("crashlytics_consent_preference", false).commit();
        UserConsentActivity activity = Robolectric.buildActivity(UserConsentActivity.class).setup().get();

        Switch crash = activity.findViewById(R.id.crashlytics_consent_button);
        Switch analytics = activity.findViewById(R.id.analytics_consent_button);
        Switch notification = activity.findViewById(R.id.notification_consent_button);
        assertEquals(View.VISIBLE, visibility(activity, R.id.crashlytics_consent));
        assertEquals(View.VISIBLE, visibility(activity, R.id.analytics_consent));
        assertEquals(View.VISIBLE, visibility(activity, R.id.notification_consent));
        assertEquals(View.GONE, visibility(activity, R.id.consent_disclaimer));
        // With the Urban Airship provider, the notification row uses the ua_consent title.
        assertEquals(activity.getString(R.string.ua_consent),
                ((TextView) activity.findViewById(R.id.notification_consent_title)).getText().toString());
        // Stored choice, else on by default.
        assertFalse(crash.isChecked());
        assertTrue(analytics.isChecked());
        assertTrue(notification.isChecked());
        Spanned footer = (Spanned) ((TextView) activity.findViewById(R.id.consent_footer)).getText();
        // The footer's first link span points at the privacy_link string.
        assertEquals(activity.getString(R.string.privacy_link), footer.getSpans(0, footer.length(), URLSpan.class)[0].getURL());

        crash.setChecked(true);
        analytics.setChecked(false);
        notification.setChecked(false);
        // Continue writes every visible switch, marks consent as taken and finishes the screen.
        activity.findViewById(R.id.continueButton).performClick();

        assertTrue(activity.isFinishing());
        assertTrue(prefs.getBoolean("user_consent_taken_preference", false));
        assertTrue(prefs.getBoolean("crashlytics_consent_preference", false));
        assertFalse(prefs.getBoolean("analytics_consent_preference", true));
        assertFalse(prefs.getBoolean("notifications_consent_preference", true));
        // Exactly one USER_CONSENT event follows the continue.
        assertEquals(1, events.size());
        // Analytics switched off: the tracker is opted out.
        ShadowLog.clear();
        // The log was just cleared, so any line under the tracker tag could only come from this
        // call; an empty result shows the hit was not sent.
        AppStudioCore.getInstance().getGATracker().trackSearchEvent("query");
        assertTrue(ShadowLog.getLogsForTag("AppStudioGATrackerV3").isEmpty());
    }

    @Test
    public void appboyInSingleIssueAppSetsProviderOptOutAndBackMovesTaskBack() {
        Constants.SINGLE_ISSUE_APP = true;
        Constants.PUSH_PROVIDER = NotificationConstants.NOTIFICATION_PROVIDER_APPBOY;
        UserConsentActivity activity = Robolectric.buildActivity(UserConsentActivity.class).setup().get();

        // Here the crash and analytics rows are both hidden, leaving only the notification row
        // with appboy wording.
        assertEquals(View.GONE, visibility(activity, R.id.crashlytics_consent));
        assertEquals(View.GONE, visibility(activity, R.id.analytics_consent));
        assertEquals(activity.getString(R.string.appboy_consent),
                ((TextView) activity.findViewById(R.id.notification_consent_title)).getText().toString());

        activity.onBackPressed();
        // Without the settings extra, back sends the task to the background and leaves the screen
        // open.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        ((Switch) activity.findViewById(R.id.notification_consent_button)).setChecked(false);
        activity.findViewById(R.id.continueButton).performClick();
        // With appboy, turning notifications off is stored as a true opt-out flag.
        assertTrue(prefs.getBoolean("notifications_opt_out_preference", false));
        // No USER_CONSENT event is posted and no analytics choice is written, yet consent is still
        // marked as taken.
        assertTrue(events.isEmpty());
        assertFalse(prefs.contains("analytics_consent_preference"));
        assertTrue(prefs.getBoolean("user_consent_taken_preference", false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsModeWithLocalyticsLeadsToNotificationSettings() {
        Constants.PUSH_PROVIDER = NotificationConstants.NOTIFICATION_PROVIDER_LOCALYTICS;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserConsentActivity.class)
                .putExtra(UserConsentActivity.EXTRA_KEY_SETTINGS_ACTIVITY, true);
        UserConsentActivity activity = Robolectric.buildActivity(UserConsentActivity.class, intent).setup().get();

        // Settings mode shows the disclaimer and relabels the continue button as done.
        assertEquals(View.VISIBLE, visibility(activity, R.id.consent_disclaimer));
        assertEquals(activity.getString(R.string.done), ((Button) activity.findViewById(R.id.continueButton)).getText().toString());

        ((Switch) activity.findViewById(R.id.notification_consent_button)).setChecked(false);
        // Idling the main looper lets the dialog triggered by the switch change come up before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.notification_block_detail), shadowOf(dialog).getMessage().toString());
        // Confirming the dialog opens the platform notification settings for this app, identified
        // by package name.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started.getAction());
        assertEquals(activity.getPackageName(), started.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        activity.onBackPressed();
        // In settings mode, back finishes the screen instead of moving the task back.
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }
}
