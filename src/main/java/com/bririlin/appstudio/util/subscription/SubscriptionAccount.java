/*
 * Keeps the login state as a single preference: a stored email means logged in, a missing one
 * means logged out. openAccount toggles that state. A logged-in user is logged out at once and
 * SUBSCRIPTION_LOGOUT is sent. Otherwise an email and password dialog is shown, and its log-in
 * button calls login. On success login stores the email and sends SUBSCRIPTION_LOGIN; on failure
 * it shows an error dialog.
 */
package com.bririlin.appstudio.util.subscription;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.subscription.SubscriptionService;

/**
 * The account of the subscription sign-in service; the logged-in email is kept in the user's
 * settings.
 */
public class SubscriptionAccount implements AccountManager {

    public static final String ACCOUNT_EMAIL_PREFERENCE = "subscription_account_email";

    /**
     * Read through the application context, so the stored login does not depend on which context
     * the caller holds.
     */
    private SharedPreferences getPreferences() {
        return SharedPreferencesHelper.getUsersSettingsPreferences(AppStudioCore.getInstance().getApplicationContext());
    }

    @Override
    public boolean isLogin() {
        // Only a missing key means logged out, so even an empty stored email counts as logged in.
        return getAccountEmail() != null;
    }

    @Override
    public String getAccountEmail() {
        return getPreferences().getString(ACCOUNT_EMAIL_PREFERENCE, null);
    }

    @Override
    public void openAccount(final Context context) {
        if (isLogin()) {
            // commit writes synchronously, so a following isLogin on this thread already sees the
            // log-out.
            getPreferences().edit().remove(ACCOUNT_EMAIL_PREFERENCE).commit();
            AppStudioCore.getEventCentre().send("SUBSCRIPTION_LOGOUT", new Bundle());
            return;
        }
        // The fields are final so that the click listener reads their text when the button is
        // pressed, not when the dialog is built.
        final EditText email = new EditText(context);
        email.setHint(R.string.email);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = new EditText(context);
        password.setHint(R.string.password);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(email);
        fields.addView(password);
        new AlertDialog.Builder(context).setTitle(R.string.log_in).setView(fields)
                .setPositiveButton(R.string.log_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        login(context, email.getText().toString(), password.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void login(Context context, String email, String password) {
        // Only a successful service log-in stores anything, and only the email is kept; the
        // password is not stored here.
        if (SubscriptionService.login(email, password)) {
            getPreferences().edit().putString(ACCOUNT_EMAIL_PREFERENCE, email).commit();
            AppStudioCore.getEventCentre().send("SUBSCRIPTION_LOGIN", new Bundle());
        } else {
            new AlertDialog.Builder(context).setMessage(R.string.login_failed)
                    .setPositiveButton(R.string.ok, null).show();
        }
    }
}
