/*
 * Robolectric tests of start-up. One checks that the application's core is the singleton and has
 * written its script files. The others check that SplashActivity finishes and starts either the
 * issue manager alone or the consent screen on top of it. The consent test sets a tracking id and
 * a stubbed config URL, shows the store and consent screens, accepts consent, and checks that a
 * second splash skips consent. show, print and texts dump the visible text of each screen reached.
 */
package com.bririlin.appstudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bririlin.appstudio.activities.SplashActivity;
import com.bririlin.appstudio.activities.UserConsentActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.ApplicationConfigManagerTest;
import com.bririlin.appstudio.util.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * The start: the application makes the core, the launcher hands on. Run alone, it is the app's
 * start command and prints what each screen it reaches shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        // These constants are static and keep their values across tests, so each test's settings
        // are cleared here.
        Constants.GA_TRACKING_ID = "";
        Constants.APP_CONFIG_URL = "";
    }

    @Test
    public void applicationMakesTheCoreWhichWritesTheScripts() {
        AppStudioCore core = AppStudioCore.instance;
        assertSame(core, AppStudioCore.getInstance());
        File js = new File(core.getAppStudioFilesDirectory(null), core.getString(R.string.js_folder));
        for (String name : new String[] {"poll_can_scroll.js", "play_video.js", "page_stack_helper.js"}) {
            // Each script must exist with content; File.length gives 0 for a missing file, so this
            // covers both.
            assertTrue(name, new File(js, name).length() > 0);
        }
    }

    @Test
    public void splashHandsOnToTheConsentScreenUntilConsentIsTaken() throws Exception {
        Constants.GA_TRACKING_ID = "UA-0000-1";
        Constants.APP_CONFIG_URL = ApplicationConfigManagerTest.stubUrl("config.json");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // setup runs the lifecycle through resume, by which point the splash has already finished
        // itself.
        assertTrue(splash.isFinishing());
        // The last started comes first: the consent screen, on top of the issue manager.
        Intent consent = shadowOf(splash).getNextStartedActivity();
        assertEquals(UserConsentActivity.class.getName(), consent.getComponent().getClassName());
        Intent manager = shadowOf(splash).getNextStartedActivity();
        assertEquals(AppStudioCore.getInstance().getIssueManagerActivityClass().getName(), manager.getComponent().getClassName());

        final Activity store = show(manager);
        // The featured list is filled from the stubbed config later, so the test waits until its
        // adapter has rows before printing.
        ApplicationConfigManagerTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = store.findViewById(R.id.featured_list);
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        print(store);
        Activity consentScreen = show(consent);
        // Tapping continue takes the consent, so the next splash no longer routes through the
        // consent screen.
        consentScreen.findViewById(R.id.continueButton).performClick();

        // A second splash must start only the issue manager: its next intent matches and none
        // follows.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(manager.getComponent(), shadowOf(splash).getNextStartedActivity().getComponent());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void splashGoesStraightToTheIssueManagerWithNothingToConsentTo() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(AppStudioCore.getInstance().getIssueManagerActivityClass().getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Nothing is written to app_preferences when there is nothing to consent to.
        assertTrue(splash.getSharedPreferences("app_preferences", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    private static Activity show(Intent intent) throws Exception {
        // Builds the activity the intent names, passing the intent so its extras reach it, then
        // runs it through setup.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        print(activity);
        return activity;
    }

    private static void print(Activity activity) {
        StringBuilder out = new StringBuilder("== " + activity.getClass().getSimpleName() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        System.out.print(out);
    }

    private static void texts(View view, StringBuilder out) {
        // Views that are not visible are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; a TextView subclass such as a Button prints its label too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        // A ListView is walked through its adapter rather than its children, so every row prints,
        // even rows not laid out; each row view is made new with no recycled view.
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                texts(list.getAdapter().getView(i, null, list), out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
