/*
 * handleEvent checks the request, records a first state and starts a worker thread that runs
 * install: download, then unzip, then parse. The worker reports each step through postTaskState,
 * which runs setTaskState on the main looper and blocks until it has run. mTasks is shared between
 * these threads and locked on every access. Its entry for an issue is what marks an install as
 * running. install's finally block always removes that entry, so a later request for the same
 * issue can start.
 */
package com.bririlin.appstudio.install;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.db.PageContent;
import com.bririlin.appstudio.db.SearchDatabaseHelper;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.Log;
import com.bririlin.mobileiq.common.event.Event;
import com.bririlin.mobileiq.common.event.EventListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Installs issues on event ISSUE_INSTALL_REQUEST (ISSUE_ID): off the main thread it downloads the
 * bundle, unzips it into the issue's folder and parses its issue.json into Page, Content and
 * PageContent rows and the search index, then saves the issue as downloaded (ISSUE_SAVED).
 * Each task state is set on the main thread and followed by ISSUE_SAVED, so the store shows it.
 */
public class InstallManager implements EventListener {
    private static final String TAG = "InstallManager";

    /**
     * Keyed by issue identifier and read from any thread; only setTaskState writes it, and every
     * access locks on the map itself.
     */
    private final Map<String, IssueTaskState> mTasks = new HashMap<String, IssueTaskState>();
    /**
     * Bound to the main looper, so posted states run on the UI thread whichever thread the install
     * is on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public InstallManager() {
        // Each instance registers itself, so each instance created receives every install request.
        AppStudioCore.getEventCentre().registerEventListener(this, "ISSUE_INSTALL_REQUEST");
    }

    /**
     * The state of the running install of that issue, null when none runs.
     */
    public IssueTaskState getIssueTaskState(String identifier) {
        synchronized (mTasks) {
            return mTasks.get(identifier);
        }
    }

    @Override
    public void handleEvent(Event event) {
        final String identifier = event.getStringProperty("ISSUE_ID");
        final Issue issue = Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), identifier, true);
        // An entry in mTasks means an install is under way. It is removed only by the null state
        // posted in install's finally block, so a repeated request for the same issue is ignored
        // until then.
        if (issue == null || getIssueTaskState(identifier) != null) {
            Log.w(TAG, "No install of " + identifier + ": unknown or already installing");
            return;
        }
        // An update of an installed issue shows as MODIFIED throughout.
        setTaskState(issue, issue.isDownloaded() ? IssueTaskState.MODIFIED : IssueTaskState.DOWNLOADING);
        // The work runs on a new thread named after TAG, and handleEvent returns as soon as that
        // thread starts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                install(issue);
            }
        }, TAG).start();
    }

    private void install(Issue issue) {
        Context context = AppStudioCore.getInstance().getApplicationContext();
        // The bundle is cached under the issue's directory name (an issue named abc downloads to
        // cache/abc.zip). It is deleted in finally whether or not the install succeeds.
        File bundle = new File(context.getCacheDir(), issue.identifierAsDirectoryName() + ".zip");
        try {
            download(context, issue, bundle);
            // DOWNLOAD_COMPLETE and UNZIPPING are posted back to back; each post waits for the
            // main thread, so listeners see both, in order.
            postTaskState(issue, IssueTaskState.DOWNLOAD_COMPLETE);
            postTaskState(issue, IssueTaskState.UNZIPPING);
            File folder = new File(issue.baseIssuePath(context));
            unzip(bundle, folder);
            postTaskState(issue, IssueTaskState.UNZIP_COMPLETE);
            postTaskState(issue, IssueTaskState.PARSING);
            parse(issue, folder);
            Log.i(TAG, "Installed " + issue.identifier);
        } catch (Throwable e) {
            Log.e(TAG, "Failed to install " + issue.identifier, e);
        } finally {
            bundle.delete();
            // Posting null removes the mTasks entry, and that is what lets handleEvent accept the
            // next request for this issue.
            postTaskState(issue, null);
        }
    }

    private void download(Context context, Issue issue, File bundle) throws Exception {
        // Screens at xhdpi or denser (densityDpi of at least 320) prefer the retina bundle; a null
        // or empty retina URL falls back to issue.url.
        boolean retina = context.getResources().getDisplayMetrics().densityDpi >= DisplayMetrics.DENSITY_XHIGH;
        String url = retina && issue.retinaBundleUrl != null && issue.retinaBundleUrl.length() > 0 ? issue.retinaBundleUrl : issue.url;
        Log.i(TAG, "Downloading " + url);
        // An HTTP error surfaces as an exception from getInputStream and ends the install in
        // install's catch block.
        InputStream in = new URL(url).openConnection().getInputStream();
        OutputStream out = new FileOutputStream(bundle);
        try {
            ApplicationConfigManager.copy(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    private void unzip(File bundle, File folder) throws Exception {
        ZipInputStream zip = new ZipInputStream(new FileInputStream(bundle));
        int entries = 0;
        try {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are resolved against the issue folder as they stand, so nested names
                // create subfolders.
                File file = new File(folder, entry.getName());
                // Directory entries count as well, so a bundle that holds only folders still
                // passes the empty check below.
                entries++;
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry can come before its directory entry, so the parent folder is
                // created for each file.
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    // Only out is closed here; zip must stay open, because the next getNextEntry
                    // call reads on from it.
                    ApplicationConfigManager.copy(zip, out);
                } finally {
                    out.close();
                }
            }
        } finally {
            zip.close();
        }
        // ZipInputStream can read a non-zip file, such as an error page, as having no entries
        // instead of throwing, so an empty result is treated as a failed bundle.
        if (entries == 0) {
            throw new ZipException("Not a bundle: " + bundle);
        }
    }

    /**
     * Replaces the issue's pages and contents with those of its issue.json, and marks it
     * downloaded, all in one transaction; the search index, a database of its own, is replaced
     * only once that transaction has committed.
     */
    private void parse(Issue issue, File folder) throws Exception {
        // A missing issue.json fails before the transaction starts. A missing contents or pages
        // array throws inside it and rolls it back. Either way the stored issue stays untouched.
        JSONObject json = new JSONObject(readFile(new File(folder, "issue.json")));
        SearchDatabaseHelper search = AppStudioCore.getInstance().getSearchDatabaseHelper();
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        List<Page> pages = new ArrayList<Page>();
        // The search rows are gathered during the transaction but written only after it; row i
        // belongs to pages.get(i).
        List<String[]> searchRows = new ArrayList<String[]>(); // title and text of each page
        db.beginTransaction();
        try {
            // Deletion runs from links to pages to contents, so no PageContent row is left
            // pointing at a deleted Page.
            db.delete("PageContent", "page IN (SELECT _id FROM Page WHERE issue=?)", new String[] { "" + issue._id });
            db.delete("Page", "issue=?", new String[] { "" + issue._id });
            db.delete("Content", "issue=?", new String[] { "" + issue._id });

            Map<String, Content> contents = new HashMap<String, Content>();
            JSONArray contentsJson = json.getJSONArray("contents");
            for (int i = 0; i < contentsJson.length(); i++) {
                JSONObject item = contentsJson.getJSONObject(i);
                Content content = new Content();
                content.setIdentifier(item.getString("identifier"));
                content.title = item.optString("title", null);
                // Any type other than "toc", including a missing one, is stored as ARTICLE.
                content.contentType = ("toc".equals(item.optString("type")) ? ContentType.TOC : ContentType.ARTICLE).getCode();
                content.setIssue(issue);
                content.save(db);
                contents.put(content.getIdentifier(), content);
            }

            JSONArray pagesJson = json.getJSONArray("pages");
            for (int i = 0; i < pagesJson.length(); i++) {
                JSONObject item = pagesJson.getJSONObject(i);
                Page page = new Page();
                page.setIdentifier(item.getString("identifier"));
                page.setFileUrl(item.getString("fileUrl"));
                // getString and getInt make identifier, fileUrl and orientation required: if one
                // is missing, the call throws and the whole parse rolls back. The fields read with
                // isNull or opt may be absent.
                page.orientation = item.getInt("orientation");
                page.setFontSize(item.isNull("fontSize") ? null : item.getInt("fontSize"));
                page.setWidth(item.isNull("width") ? null : item.getInt("width"));
                page.setHeight(item.isNull("height") ? null : item.getInt("height"));
                page.paged = item.isNull("paged") ? null : item.getBoolean("paged");
                page.setResponsive(item.optBoolean("responsive"));
                page.setThumbnailImageUrl(item.optString("thumbnailImageUrl", null));
                page.setPreviewImageUrl(item.optString("previewImageUrl", null));
                page.setPageAbstract(item.optString("pageAbstract", null));
                // The position is the page's index in the pages array, so the third page gets 2
                // whatever its orientation or font size.
                page.setIssuePosition(i);
                page.setIssue(issue);
                page.save(db);
                pages.add(page);

                String title = null;
                JSONArray pageContents = item.optJSONArray("contents");
                for (int j = 0; pageContents != null && j < pageContents.length(); j++) {
                    JSONObject link = pageContents.getJSONObject(j);
                    PageContent pageContent = new PageContent();
                    pageContent.setPage(page);
                    // A link that names an unknown content identifier is saved with a null content
                    // and gives no title.
                    pageContent.setContent(contents.get(link.getString("identifier")));
                    pageContent.setPageOfContent(link.isNull("pageOfContent") ? null : link.getInt("pageOfContent"));
                    pageContent.save(db);
                    // The page's search title comes from its first linked content that exists; a
                    // page with no such content is indexed with a null title.
                    if (title == null && pageContent.getContent() != null) {
                        title = pageContent.getContent().getTitle();
                    }
                }
                // Every page file is read and stripped inside the transaction, so a fileUrl that
                // names no file in the bundle fails the whole install.
                searchRows.add(new String[] { title, pageText(readFile(new File(folder, page.getFileUrl()))) });
            }

            // Each page is linked to the nearest earlier page of the same variant (orientation,
            // font size), and that page to it.
            for (int i = 1; i < pages.size(); i++) {
                // Scanning backwards, the loop stops as soon as page i has a previous page. Page i
                // is therefore linked to the nearest earlier page accepted, not a farther one. A
                // page with no earlier match is scanned all the way back to index 0.
                for (int j = i - 1; j >= 0 && pages.get(i).getPrevious() == null; j--) {
                    pages.get(i).setPreviousIfMatchingVariant(pages.get(j));
                    pages.get(j).setNextIfMatchingVariant(pages.get(i));
                }
            }
            // Pages are saved a second time because their previous and next links can only be set
            // once every page has an id and all pages have been compared.
            for (Page page : pages) {
                page.save(db);
            }

            // The issue is re-read inside the transaction, so the download date and modified flag
            // are set on the current row, not on the copy loaded when the request arrived.
            Issue stored = Issue.issueForIdentifier(db, issue.identifier, true);
            stored.setDownloadedDate(new Date());
            stored.setModified(false);
            stored.save(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // This runs after endTransaction because search.db is a separate database. A parse that
        // rolled back has already thrown, so it never gets here and the old index stays.
        issue.deleteSearchData();
        for (int i = 0; i < pages.size(); i++) {
            // Each addPage catches its own failure, so one page that cannot be indexed does not
            // stop the rest.
            search.addPage(issue.identifier, pages.get(i).identifier, pages.get(i).getOrientation(),
                    searchRows.get(i)[0], searchRows.get(i)[1]);
        }
    }

    /**
     * The words of a page for the search index: its markup, scripts and comments left out.
     */
    private static String pageText(String html) {
        // Comments, scripts and styles go first along with their content ((?s) lets . cross line
        // breaks), then any remaining tag is removed. For example, "<p>Hi<script>x</script></p>"
        // becomes "Hi".
        return html.replaceAll("(?s)<!--.*?-->|<script.*?</script>|<style.*?</style>", " ")
                .replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
    }

    private static String readFile(File file) throws Exception {
        return ApplicationConfigManager.read(new FileInputStream(file));
    }

    /**
     * Sets the state on the main thread and waits for it, so each state is seen before the
     * install goes on.
     */
    private void postTaskState(final Issue issue, final IssueTaskState state) {
        // One latch per state: the worker thread blocks in await until the main thread has applied
        // that state.
        final CountDownLatch done = new CountDownLatch(1);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                setTaskState(issue, state);
                done.countDown();
            }
        });
        try {
            // An interrupt ends the wait early, and the install goes on without waiting for that
            // state to be applied.
            done.await();
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted while reporting " + state, e);
        }
    }

    /**
     * Main thread: records the state (MODIFIED stays until the end; null ends the task) and tells
     * the listeners of ISSUE_SAVED.
     */
    private void setTaskState(Issue issue, IssueTaskState state) {
        synchronized (mTasks) {
            if (state == null) {
                mTasks.remove(issue.identifier);
            } else if (mTasks.get(issue.identifier) != IssueTaskState.MODIFIED) {
                mTasks.put(issue.identifier, state);
            }
        }
        // Listeners are told even when the state was dropped and after the entry is removed, so
        // the store reads the state again each time.
        issue.notifySaved("ISSUE_SAVED");
    }
}
