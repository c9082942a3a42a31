package com.bririlin.appstudio.smartphone.activity;

import com.bririlin.appstudio.activities.PageViewActivity;

/**
 * The page view on phones.
 */
public class SmartPhonePageViewActivity extends PageViewActivity {
}
