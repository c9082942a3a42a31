/*
 * Refreshes the stored publication data from JSON config documents and remembers the user's last
 * viewed issue and publication. A refresh starts on a new thread and reads every document from
 * readConfigDocuments before touching the database. It then writes each document's config row, its
 * issues and its subscriptions inside one transaction. Only after that commit does it broadcast
 * ACTION_APPLICATION_CONFIG_UPDATED to this app. The last viewed values are kept in the app state
 * preferences and are checked against the database when read back.
 */
package com.bririlin.appstudio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.ApplicationConfig;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Subscription;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the publication's config document (http(s) or file URL) and stores its publication,
 * issues and subscriptions; keeps the last viewed issue and publication.
 */
public class ApplicationConfigManager {
    private static final String TAG = "ApplicationConfigManager";

    /**
     * Action name built by AppStudioCore.getIntentNamespace; the same value is used for the
     * broadcast and for the receiver filter.
     */
    public static final String ACTION_APPLICATION_CONFIG_UPDATED = AppStudioCore.getIntentNamespace("APPLICATION_CONFIG_UPDATED");

    private static final String LAST_VIEWED_ISSUE = "last_viewed_issue";
    private static final String LAST_VIEWED_PUBLICATION = "last_viewed_publication";

    protected final Context mContext;

    public ApplicationConfigManager(Context context) {
        mContext = context;
    }

    public void registerForApplicationConfigJsonUpdates(BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter(ACTION_APPLICATION_CONFIG_UPDATED);
        // From TIRAMISU on, registration passes RECEIVER_NOT_EXPORTED so that only broadcasts from
        // within this app reach the receiver; older releases lack that flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }

    public String getPrimaryConfigUrl(Context context) {
        return Constants.APP_CONFIG_URL;
    }

    /**
     * Off the main thread: reads the config document(s) and stores them in one transaction, then
     * broadcasts ACTION_APPLICATION_CONFIG_UPDATED. A document that can't be read or parsed
     * changes nothing. CONFIGS_READY ends every refresh.
     */
    public void requestRefreshApplicationConfig() {
        // The URL is taken on the calling thread, so an override of getPrimaryConfigUrl is asked
        // once per request and not from the worker.
        final String primaryUrl = getPrimaryConfigUrl(mContext);
        new Thread(new Runnable() {
            @Override
            public void run() {
                refreshApplicationConfig(primaryUrl);
            }
        }, TAG).start();
    }

    protected void refreshApplicationConfig(String primaryUrl) {
        try {
            // All documents are read before the transaction opens, so no network wait happens
            // inside it, and a read or parse failure throws before anything is written.
            Map<String, JSONObject> documents = readConfigDocuments(primaryUrl);
            SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
            // If any storeConfig call throws, setTransactionSuccessful is skipped and
            // endTransaction rolls back the whole refresh, so a half-stored document is never
            // kept.
            db.beginTransaction();
            try {
                for (Map.Entry<String, JSONObject> document : documents.entrySet()) {
                    storeConfig(db, document.getKey(), document.getValue());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            Intent intent = new Intent(ACTION_APPLICATION_CONFIG_UPDATED);
            // setPackage limits delivery to this app; the extra carries the hashCode of the
            // current AppStudioCore instance.
            intent.setPackage(mContext.getPackageName());
            intent.putExtra(AppStudioCore.EXTRA_KEY_INSTANCE_HASH, AppStudioCore.getInstance().hashCode());
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            // Any failure in reading, parsing or storing is logged and skips the broadcast.
            Log.w(TAG, "Failed to refresh the application config from " + primaryUrl, e);
        }
        // Placed after the catch, so it is reached on failure as well as on success.
        AppStudioCore.getEventCentre().send("CONFIGS_READY", new Bundle());
    }

    /**
     * The documents to store, by URL: here the primary one alone.
     */
    protected Map<String, JSONObject> readConfigDocuments(String primaryUrl) throws Exception {
        // A LinkedHashMap keeps the order in which documents were added, which is the order
        // refreshApplicationConfig stores them; an override can add more URLs.
        Map<String, JSONObject> documents = new LinkedHashMap<String, JSONObject>();
        documents.put(primaryUrl, readJson(primaryUrl));
        return documents;
    }

    private void storeConfig(SQLiteDatabase db, String url, JSONObject json) throws Exception {
        ApplicationConfig config = new ApplicationConfig();
        config.url = url;
        // The object with only url set serves as the lookup; when selectOne returns a stored
        // config, that one is updated and saved instead of the new object.
        ApplicationConfig stored = config.selectOne(db);
        if (stored != null) {
            config = stored;
        }
        // A missing displayName stores null, overwriting any earlier name.
        config.displayName = json.optString("displayName", null);
        config.lastPolled = new Date();
        config.save(db);

        JSONArray issues = json.optJSONArray("issues");
        // The null check sits in the loop condition, so a document without issues stores none.
        for (int i = 0; issues != null && i < issues.length(); i++) {
            // The document URL is passed as the base for the issue's relative URLs.
            storeIssue(db, config, url, issues.getJSONObject(i));
        }

        JSONArray subscriptions = json.optJSONArray("subscriptions");
        for (int i = 0; subscriptions != null && i < subscriptions.length(); i++) {
            JSONObject item = subscriptions.getJSONObject(i);
            Subscription subscription = new Subscription();
            // getString throws when identifier is missing, which aborts the whole refresh
            // transaction; storeIssue does the same for issues.
            subscription.identifier = item.getString("identifier");
            Subscription storedSubscription = subscription.selectOne(db);
            if (storedSubscription != null) {
                subscription = storedSubscription;
            }
            subscription.title = item.optString("title", null);
            subscription.description = item.optString("description", null);
            // Each subscription is linked to this document's config row, replacing any earlier
            // link.
            subscription.config = config;
            subscription.save(db);
        }
    }

    private void storeIssue(SQLiteDatabase db, ApplicationConfig config, String baseUrl, JSONObject json) throws Exception {
        String identifier = json.getString("identifier");
        // An identifier not yet stored gives a new Issue, with only the identifier set before the
        // fields below.
        Issue issue = Issue.issueForIdentifier(db, identifier, true);
        if (issue == null) {
            issue = new Issue();
            issue.setIdentifier(identifier);
        }
        Date lastModified = date(json, "lastModified");
        // Compared before the overwrite below: a downloaded issue is flagged only when the
        // document gives a date that differs from the stored one. Example: stored 1000 and
        // document 2000 flags it; a missing date clears lastModified without flagging.
        if (issue.isDownloaded() && lastModified != null && !lastModified.equals(issue.lastModified)) {
            issue.setModified(true);
        }
        issue.lastModified = lastModified;
        issue.setTitle(json.optString("title", null));
        issue.setSubtitle(json.optString("subtitle", null));
        issue.setDescription(json.optString("description", null));
        issue.setPublishedDate(date(json, "publishedDate"));
        issue.setFree(json.optBoolean("isFree"));
        issue.setPurchaseId(json.optString("purchaseId", null));
        issue.url = resolve(baseUrl, json.optString("url", null));
        issue.retinaBundleUrl = resolve(baseUrl, json.optString("retinaBundleUrl", null));
        issue.setPortraitThumbnailImageUrl(resolve(baseUrl, json.optString("portraitThumbnailImageUrl", null)));
        issue.setLandscapeThumbnailImageUrl(resolve(baseUrl, json.optString("landscapeThumbnailImageUrl", null)));
        issue.setPortraitPreviewImageUrl(resolve(baseUrl, json.optString("portraitPreviewImageUrl", null)));
        issue.setLandscapePreviewImageUrl(resolve(baseUrl, json.optString("landscapePreviewImageUrl", null)));
        issue.setDirection(json.optString("direction", null));
        issue.config = config;
        issue.save(db);
    }

    private static Date date(JSONObject json, String name) {
        // isNull is true both for a missing key and for JSON null, and both give null; any other
        // value is taken as epoch milliseconds.
        return json.isNull(name) ? null : new Date(json.optLong(name));
    }

    /**
     * A URL of the document, relative ones taken against the document's own URL.
     */
    protected static String resolve(String baseUrl, String url) throws IOException {
        // Missing or empty values give null; a malformed base or URL throws MalformedURLException,
        // which is an IOException.
        return url == null || url.length() == 0 ? null : new URL(new URL(baseUrl), url).toString();
    }

    protected static JSONObject readJson(String url) throws Exception {
        // openConnection serves both http(s) and file URLs; the body must be a JSON object, or
        // JSONObject throws.
        return new JSONObject(read(new URL(url).openConnection().getInputStream()));
    }

    /**
     * The whole stream as UTF-8 text; the stream is closed.
     */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // The finally block releases the stream even when copying fails.
            copy(in, out);
        } finally {
            in.close();
        }
        return out.toString("UTF-8");
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // read may return fewer bytes than the buffer holds, so only count bytes are written each
        // time; -1 marks the end.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    public void setLastViewedIssueIdentifier(String identifier) {
        SharedPreferencesHelper.getAppStatePreferences(mContext).edit().putString(LAST_VIEWED_ISSUE, identifier).apply();
    }

    /**
     * The last viewed issue's identifier, null when none was viewed or it is no longer stored.
     */
    public String getLastViewedIssueIdentifier(Context context, SQLiteDatabase db) {
        String identifier = SharedPreferencesHelper.getAppStatePreferences(context).getString(LAST_VIEWED_ISSUE, null);
        return identifier != null && Issue.issueForIdentifier(db, identifier, false) != null ? identifier : null;
    }

    /**
     * The last viewed issue while it is still viewable, else null.
     */
    public Issue getAvailableLastViewedIssue(Context context) {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        String identifier = getLastViewedIssueIdentifier(context, db);
        // Looked up again to get the Issue itself, which viewable then checks against the
        // database.
        Issue issue = identifier == null ? null : Issue.issueForIdentifier(db, identifier, true);
        return issue != null && issue.viewable(db) ? issue : null;
    }

    public void setLastViewedPublication(long configId) {
        SharedPreferencesHelper.getAppStatePreferences(mContext).edit().putLong(LAST_VIEWED_PUBLICATION, configId).apply();
    }

    /**
     * The last visited publication, null when none was visited or it is no longer stored.
     */
    public PublicationInfo getLastViewedPublicationInfo() {
        // -1 stands for never set, so a config whose id is -1 would read as none.
        long configId = SharedPreferencesHelper.getAppStatePreferences(mContext).getLong(LAST_VIEWED_PUBLICATION, -1);
        if (configId == -1) {
            return null;
        }
        try {
            // Looked up by _id, with the id passed as a string argument; only the first match is
            // used.
            List<ApplicationConfig> configs = new ApplicationConfig().query(AppStudioCore.getInstance().getReadableDatabase(),
                    null, "_id=?", new String[] { "" + configId }, null, null, null);
            return configs.isEmpty() ? null : new PublicationInfo(configId, configs.get(0).displayName);
        } catch (Exception e) {
            // Query failures are logged and treated as no publication.
            Log.w(TAG, "Failed to find the last viewed publication", e);
            return null;
        }
    }
}
