package com.bririlin.appstudio.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.util.SharedPreferencesHelper;

/**
 * Settings: the issues' sort order, and the consent screen in settings mode.
 */
public class AppStudioSettingsActivity extends AppStudioActivity {

    public static final String DEFAULT_SORTING_ORDER = Issue.getPublishedDateField();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        final SharedPreferences preferences = SharedPreferencesHelper.getUsersSettingsPreferences(this);
        RadioGroup sortOrder = (RadioGroup) findViewById(R.id.sort_order);
        sortOrder.check(Issue.getDownloadedDateField().equals(preferences.getString("sorting_order", DEFAULT_SORTING_ORDER))
                ? R.id.sort_downloaded : R.id.sort_published);
        sortOrder.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String field = checkedId == R.id.sort_downloaded ? Issue.getDownloadedDateField() : Issue.getPublishedDateField();
                preferences.edit().putString("sorting_order", field).commit();
            }
        });

        View consent = findViewById(R.id.consent_settings);
        if (AppStudioCore.getInstance().showUserConsentView()) {
            consent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AppStudioSettingsActivity.this, UserConsentActivity.class);
                    intent.putExtra(UserConsentActivity.EXTRA_KEY_SETTINGS_ACTIVITY, true);
                    startActivity(intent);
                }
            });
        } else {
            consent.setVisibility(View.GONE);
        }
    }
}
