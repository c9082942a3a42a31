/*
 * Tests the application config manager and also provides static helpers that InstallManagerTest
 * imports. stubUrl builds file URLs under stubs/content-server in the working directory. waitFor
 * polls a condition while driving the main looper, and refresh requests a config refresh and
 * blocks until CONFIGS_READY. setUp points the manager at config.json and registers a receiver
 * that records the instance hash carried by each config-update broadcast. Tests then check stored
 * configs, issues and subscriptions, the multi-publication manager, unreadable documents, auto
 * download and the last viewed issue and publication.
 */
package com.bririlin.appstudio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.mobileiq.common.event.Event;
import com.bririlin.mobileiq.common.event.EventListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ApplicationConfigManagerTest {

    /** The content server stand-in's file URL of a document. */
    public static String stubUrl(String name) {
        // Resolved against user.dir, so tests must run with the directory that holds stubs as the
        // working directory. For example, stubUrl("config.json") gives a file URI ending in
        // stubs/content-server/config.json.
        return new File(System.getProperty("user.dir"), "stubs/content-server/" + name).toURI().toString();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is fixed once, ten seconds from the first check.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // Checked only while the condition is false, so a condition already true returns after
            // the single idle below.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs tasks queued on the main looper so results posted there are delivered. The
            // sleep gives background threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle delivers anything posted together with the state that satisfied the
        // condition.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A refresh through the core's config manager, waited for until CONFIGS_READY. */
    public static void refresh() throws Exception {
        // A one-element array lets the anonymous listener set a flag that the enclosing method
        // reads.
        final boolean[] ready = new boolean[1];
        EventListener listener = new EventListener() {
            @Override
            public void handleEvent(Event event) {
                ready[0] = true;
            }
        };
        // Registered before the request so a CONFIGS_READY sent quickly is not missed.
        AppStudioCore.getEventCentre().registerEventListener(listener, "CONFIGS_READY");
        AppStudioCore.getInstance().getApplicationConfigManager().requestRefreshApplicationConfig();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ready[0];
            }
        });
        // Unregistered so listeners do not pile up across repeated refreshes.
        AppStudioCore.getEventCentre().unregisterEventListener("CONFIGS_READY", listener);
    }

    private final List<Integer> broadcastHashes = new ArrayList<Integer>();

    @Before
    public void setUp() {
        Constants.APP_CONFIG_URL = stubUrl("config.json");
        AppStudioCore.getInstance().getApplicationConfigManager().registerForApplicationConfigJsonUpdates(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores 0 if a broadcast carries no instance hash.
                broadcastHashes.add(intent.getIntExtra(AppStudioCore.EXTRA_KEY_INSTANCE_HASH, 0));
            }
        });
    }

    @After
    public void tearDown() {
        Constants.APP_CONFIG_URL = "";
        // Resets the flags that tests here turn on, so later tests see them off.
        Constants.ENABLE_MULTI_PUB = false;
        Constants.ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE = false;
    }

    private static long count(String table) {
        return DatabaseUtils.queryNumEntries(AppStudioCore.getInstance().getReadableDatabase(), table);
    }

    @Test
    public void refreshStoresTheDocumentAndUpdatesWithoutDuplicates() throws Exception {
        // The first refresh stores one config, issue sample-1 with URLs under the same folder, and
        // one subscription. It also sends one broadcast carrying the core instance's hash.
        refresh();
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        assertEquals(1, count("ApplicationConfig"));
        assertEquals("Sample Weekly", ApplicationConfig.allConfigs(db).get(0).displayName);
        Issue issue = Issue.issueForIdentifier(db, "sample-1", true);
        assertEquals(stubUrl("issue1.zip"), issue.url);
        assertEquals(stubUrl("issue1/img/pic.png"), issue.getPortraitThumbnailImageUrl());
        assertEquals(ApplicationConfig.allConfigs(db).get(0)._id, issue.config._id);
        assertEquals(1, count("Subscription"));
        assertEquals(1, broadcastHashes.size());
        assertEquals(AppStudioCore.getInstance().hashCode(), (int) broadcastHashes.get(0));

        // Installed with another version: the next refresh marks it modified.
        issue.setDownloadedDate(new Date());
        // A download date plus a lastModified of 1000 ms after the epoch makes the stored issue
        // look installed from older content. The second refresh marks it modified, adds no
        // duplicate rows and broadcasts again.
        issue.lastModified = new Date(1000);
        issue.save(db);
        refresh();
        assertEquals(1, count("ApplicationConfig"));
        assertEquals(1, count("Issue"));
        assertEquals(1, count("Subscription"));
        assertTrue(Issue.issueForIdentifier(db, "sample-1", true).isModified());
        assertEquals(2, broadcastHashes.size());
    }

    @Test
    public void multiPubReadsEachPublication() throws Exception {
        Constants.ENABLE_MULTI_PUB = true;
        Constants.APP_CONFIG_URL = stubUrl("multipub.json");
        // Resetting rebuilds the core's state so the new flag takes effect, which the instanceof
        // check confirms.
        AppStudioCore.getInstance().resetApplicationState();
        assertTrue(AppStudioCore.getInstance().getApplicationConfigManager() instanceof MultiPubConfigManager);
        refresh();
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        List<ApplicationConfig> configs = ApplicationConfig.allConfigs(db);
        assertEquals(2, configs.size());
        // Configs come back in stored order. The second one owns sample-2, and the first has
        // exactly one issue.
        assertEquals("Sample Extra", configs.get(1).displayName);
        assertEquals(configs.get(1)._id, Issue.issueForIdentifier(db, "sample-2", true).config._id);
        assertEquals(1, Issue.allIssuesForPublication(db, configs.get(0)).size());
    }

    @Test
    public void unreadableDocumentChangesNothingAndStillEndsTheRefresh() throws Exception {
        // One name is absent and the other is not JSON. Each refresh must still reach
        // CONFIGS_READY or refresh would time out. Neither stores anything or broadcasts.
        for (String name : new String[] { "missing.json", "README.md" }) {
            Constants.APP_CONFIG_URL = stubUrl(name);
            refresh();
            assertEquals(0, count("ApplicationConfig"));
            assertEquals(0, count("Issue"));
        }
        assertTrue(broadcastHashes.isEmpty());
    }

    @Test
    public void autoDownloadOfTheLatestIssueFollowsTheFlag() throws Exception {
        refresh();
        // With the flag off, the refresh starts no install task and the issue stays not
        // downloaded.
        assertNull(AppStudioCore.getInstance().getInstallManager().getIssueTaskState("sample-1"));
        assertFalse(Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), "sample-1", true).isDownloaded());

        Constants.ENABLE_AUTO_DOWNLOAD_LATEST_ISSUE = true;
        // With the flag on, the refresh goes on to install sample-1, which is waited for until
        // installed and flagged as auto download.
        refresh();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), "sample-1", true)
                        .getIssueState() == Issue.STATE_INSTALLED;
            }
        });
        assertTrue(Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), "sample-1", true).isAutoDownload());
    }

    @Test
    public void lastViewedIssueAndPublication() throws Exception {
        refresh();
        ApplicationConfigManager manager = AppStudioCore.getInstance().getApplicationConfigManager();
        Context context = AppStudioCore.getInstance().getApplicationContext();
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        // Both are null before anything has been set.
        assertNull(manager.getLastViewedPublicationInfo());
        assertNull(manager.getLastViewedIssueIdentifier(context, db));

        manager.setLastViewedIssueIdentifier("sample-1");
        assertEquals("sample-1", manager.getLastViewedIssueIdentifier(context, db));
        // The last viewed identifier is returned, but the available issue stays null until the
        // issue has a download date.
        assertNull("not installed", manager.getAvailableLastViewedIssue(context));
        Issue issue = Issue.issueForIdentifier(db, "sample-1", true);
        issue.setDownloadedDate(new Date());
        issue.save(db);
        assertEquals("sample-1", manager.getAvailableLastViewedIssue(context).getIdentifier());

        long configId = ApplicationConfig.allConfigs(db).get(0)._id;
        manager.setLastViewedPublication(configId);
        assertEquals(configId, manager.getLastViewedPublicationInfo().id);
        assertEquals("Sample Weekly", manager.getLastViewedPublicationInfo().displayName);

        // The reset clears both the last viewed publication and issue. The manager is fetched
        // again because the reset replaces it.
        AppStudioCore.getInstance().resetApplicationState();
        manager = AppStudioCore.getInstance().getApplicationConfigManager();
        assertNull(manager.getLastViewedPublicationInfo());
        assertNull(manager.getAvailableLastViewedIssue(context));
    }
}
