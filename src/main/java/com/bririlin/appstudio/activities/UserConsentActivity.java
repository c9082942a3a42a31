/*
 * Shows a consent screen with switches for crash reporting, analytics and push notifications, and
 * reveals each one only when the build constants turn that feature on. onCreate loads the saved
 * choices from the "app_preferences" store into whichever switches are shown. closeDialog writes
 * them back, passes the analytics and notification choices on, records that consent was given and
 * finishes. The EXTRA_KEY_SETTINGS_ACTIVITY extra picks between first-run mode and settings mode,
 * which changes the button label, the disclaimer, the Localytics alert and what back does.
 */
package com.bririlin.appstudio.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.notification.NotificationConstants;
import com.bririlin.appstudio.plugin.handlers.NotificationProviderHandler;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.theme.ThemedTextView;
import com.bririlin.appstudio.util.Constants;

/**
 * Implements the activity that shows the user consent settings screen.
 */
public class UserConsentActivity extends AppStudioActivity {
    /**
     * The extra key name for requesting this activity as settings view.
     */
    public static final String EXTRA_KEY_SETTINGS_ACTIVITY = "EXTRA_KEY_SETTINGS_ACTIVITY";

    /**
     * Each switch field stays null unless its section is shown, and closeDialog relies on that
     * null to skip features that are not on screen.
     */
    private Switch mAnalyticsConsentButton;
    private Switch mCrashlyticsConsentButton;
    private Switch mNotificationConsentButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_consent_activity);

        // Uses the same store name and keys that closeDialog writes. Each lookup defaults to true,
        // so a switch starts on until the user has saved a choice.
        SharedPreferences preferences = getSharedPreferences("app_preferences", Context.MODE_PRIVATE);

        final int backgroundColor = ThemeManager.getIssueBackgroundColor();
        findViewById(R.id.consent_divider).setBackgroundColor(backgroundColor);
        findViewById(R.id.consent_footer_divider).setBackgroundColor(backgroundColor);

        // When crash reporting is disabled, the row keeps its layout visibility and
        // mCrashlyticsConsentButton stays null.
        if (Constants.ENABLE_CRASHLYTICS) {
            findViewById(R.id.crashlytics_consent).setVisibility(View.VISIBLE);
            findViewById(R.id.crashlytics_divider).setVisibility(View.VISIBLE);
            mCrashlyticsConsentButton = (Switch) findViewById(R.id.crashlytics_consent_button);
            // Tints both the thumb and the track with the issue background colour, the same way as
            // the other two switches.
            mCrashlyticsConsentButton.getThumbDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            mCrashlyticsConsentButton.getTrackDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
            mCrashlyticsConsentButton.setChecked(preferences.getBoolean("crashlytics_consent_preference", true));
        }
        // Only these three provider values show the notification row. Any other PUSH_PROVIDER
        // leaves mNotificationConsentButton null, so closeDialog sends no notification consent at
        // all.
        if (Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_LOCALYTICS)) {
            updateNotificationConsentView(R.string.localytics_consent, R.string.notification_consent_detail, View.VISIBLE, preferences.getBoolean("notifications_consent_preference", true));
        } else if (Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_APPBOY)) {
            updateNotificationConsentView(R.string.appboy_consent, R.string.notification_consent_detail, View.VISIBLE, preferences.getBoolean("notifications_consent_preference", true));
        } else if (Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_URBAN_AIRSHIP)) {
            updateNotificationConsentView(R.string.ua_consent, R.string.notification_consent_detail, View.VISIBLE, preferences.getBoolean("notifications_consent_preference", true));
        }

        // The analytics row needs both a multi-issue app and isGAEnabled() returning true,
        // otherwise mAnalyticsConsentButton stays null and the tracker's opt-out state is never
        // touched.
        if (!Constants.SINGLE_ISSUE_APP) {
            if (isGAEnabled()) {
                findViewById(R.id.analytics_consent).setVisibility(View.VISIBLE);
                findViewById(R.id.analytics_divider).setVisibility(View.VISIBLE);
                mAnalyticsConsentButton = (Switch) findViewById(R.id.analytics_consent_button);
                mAnalyticsConsentButton.getThumbDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
                mAnalyticsConsentButton.getTrackDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
                mAnalyticsConsentButton.setChecked(preferences.getBoolean("analytics_consent_preference", true));
            }
        }

        Button button = (Button) findViewById(R.id.continueButton);
        button.setTextColor(ThemeManager.getColorInt(8));
        ThemedTextView footer = (ThemedTextView) findViewById(R.id.consent_footer);
        String footerString = getString(R.string.consent_footer);
        // The "^1" placeholder is replaced with the privacy link string before the HTML is parsed.
        // On N and later the flag-taking overload is used, and older platforms use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            footer.setText(Html.fromHtml(footerString.replace("^1", getString(R.string.privacy_link)), Html.FROM_HTML_MODE_LEGACY));
        } else {
            footer.setText(Html.fromHtml(footerString.replace("^1", getString(R.string.privacy_link))));
        }
        // Without LinkMovementMethod the parsed anchors would show as links but not respond to
        // taps.
        footer.setMovementMethod(LinkMovementMethod.getInstance());
        // In settings mode the disclaimer appears and the button reads "done". In first-run mode
        // the layout's own text and visibility stay.
        if (getIntent().getBooleanExtra(EXTRA_KEY_SETTINGS_ACTIVITY, false)) {
            // Show the hint for changing settings.
            findViewById(R.id.consent_disclaimer).setVisibility(View.VISIBLE);
            button.setText(R.string.done);
        }
    }

    /**
     * Fills in and reveals the notification row, then wires its switch. Every current caller
     * passes View.VISIBLE, with a provider-specific title and the shared detail string.
     */
    private void updateNotificationConsentView(final int titleResId, final int subtitleResId, final int visibility, boolean checked) {
        findViewById(R.id.notification_consent).setVisibility(visibility);
        findViewById(R.id.notification_divider).setVisibility(visibility);
        ((ThemedTextView) findViewById(R.id.notification_consent_title)).setText(titleResId);
        ((ThemedTextView) findViewById(R.id.notification_consent_detail)).setText(subtitleResId);
        final int backgroundColor = ThemeManager.getIssueBackgroundColor();
        mNotificationConsentButton = (Switch) findViewById(R.id.notification_consent_button);
        mNotificationConsentButton.getThumbDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        mNotificationConsentButton.getTrackDrawable().setColorFilter(backgroundColor, PorterDuff.Mode.SRC_IN);
        // The checked state is set before the listener is attached, so loading the saved value
        // does not fire onCheckedChanged or pop up the alert.
        mNotificationConsentButton.setChecked(checked);
        mNotificationConsentButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only Localytics in settings mode reacts right away. For every other case a
                // toggle just changes the switch, and the value takes effect when closeDialog
                // runs.
                if (Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_LOCALYTICS)) {
                    if (getIntent().getBooleanExtra(EXTRA_KEY_SETTINGS_ACTIVITY, false)) {
                        // Opened as settings view: show an alert leading to the app's notification settings.
                        final int messageResId = isChecked ? R.string.notification_unblock_detail : R.string.notification_block_detail;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new AlertDialog.Builder(UserConsentActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.consent_header)
                                    .setMessage(messageResId)
                                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent();
                                            // Above N_MR1 the public EXTRA_APP_PACKAGE extra is
                                            // used. From LOLLIPOP up to N_MR1, for example API 24,
                                            // the same action gets the "app_package" and "app_uid"
                                            // extras. Below LOLLIPOP it falls back to the app
                                            // details screen, addressed by a "package:" URI.
                                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                                                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                                            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                                intent.putExtra("app_package", getPackageName());
                                                intent.putExtra("app_uid", getApplicationInfo().uid);
                                            } else {
                                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                                intent.setData(Uri.parse("package:" + getPackageName()));
                                            }
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.ok, null)
                                    .show();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Closes this activity. Stores the consent preferences.
     *
     * @param view The calling view.
     */
    public void closeDialog(View view) {
        // Reads the same store that onCreate loaded from, so the saved values and the switches
        // stay paired by key.
        SharedPreferences preferences = getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // A null check skips any feature whose switch was never shown, and leaves its stored value
        // unchanged.
        if (mCrashlyticsConsentButton != null) {
            editor.putBoolean("crashlytics_consent_preference", mCrashlyticsConsentButton.isChecked());
        }
        if (mAnalyticsConsentButton != null) {
            editor.putBoolean("analytics_consent_preference", mAnalyticsConsentButton.isChecked());
            // Opt-out is the inverse of consent, so a checked switch calls
            // setAppOptOutState(false).
            AppStudioCore.getInstance().getGATracker().setAppOptOutState(!mAnalyticsConsentButton.isChecked());
        }
        if (mNotificationConsentButton != null) {
            boolean consentState = mNotificationConsentButton.isChecked();
            editor.putBoolean("notifications_consent_preference", consentState);
            // Appboy gets the opt-out state directly through a new NotificationProviderHandler.
            // Every other provider gets a "USER_CONSENT" event whose bundle carries the consent
            // state as "USER_CONSENT_STATE".
            if (Constants.PUSH_PROVIDER.equals(NotificationConstants.NOTIFICATION_PROVIDER_APPBOY)) {
                NotificationProviderHandler notificationProviderHandler = new NotificationProviderHandler();
                notificationProviderHandler.setOptOutState(!consentState, false);
            } else {
                Bundle messageData = new Bundle();
                messageData.putBoolean("USER_CONSENT_STATE", consentState);
                AppStudioCore.getEventCentre().send("USER_CONSENT", messageData);
            }
        }
        // The consent-taken flag is set even when no switch was shown, so reaching this screen's
        // button once counts as consent having been handled.
        editor.putBoolean("user_consent_taken_preference", true);
        // apply() queues the write without blocking, so finish() can follow at once.
        editor.apply();
        finish();
    }

    @Override
    public void onBackPressed() {
        // In settings mode back just closes the screen. In first-run mode the whole task goes to
        // the background instead, so this activity stays on top and nothing is saved until
        // closeDialog runs.
        if (getIntent().getBooleanExtra(EXTRA_KEY_SETTINGS_ACTIVITY, false)) {
            finish();
        } else {
            moveTaskToBack(true);
        }
    }
}
