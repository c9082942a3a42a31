/*
 * Persists one issue row and derives its display state from that row, the install manager and
 * purchase history. Each field marked as a column is written by save(), which binds 34 values by
 * position into shared compiled insert or update statements. populateFromCursor() reads the same
 * columns back by name and leaves config as a lazy stub holding only its id. getIssueState() and
 * isIssueFree() combine the stored dates and ids with the live install task state and
 * MarketHistory lookups, so their answers can change without the row changing. Static finders run
 * raw queries on the Issue table, and some of them drop rows flagged as deleted. Saves can
 * broadcast a named event carrying the issue identifier.
 */
package com.bririlin.appstudio.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.TextUtils;

import com.mobileiq.android.db.DatabaseException;
import com.mobileiq.android.db.DbColumn;
import com.mobileiq.android.http.db.ResourceRecord;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.AppStudioSettingsActivity;
import com.bririlin.appstudio.billing.MarketHistory;
import com.bririlin.appstudio.constants.ContentType;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.constants.PurchaseMethods;
import com.bririlin.appstudio.install.IssueTaskState;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.SharedPreferencesHelper;
import com.bririlin.mobileiq.common.event.EventCentre;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Row type for the Issue table. The inherited record supplies _id, url, etag, lastModified and
 * lastPolled, which save() binds first. Equality and hashing use identifier alone. save() picks
 * insert or update by whether _id is null, but updates then locate the row by identifier.
 */
public class Issue extends ResourceRecord {
    private static final String TAG = "Issue";
    
    @DbColumn
    public String minAppVersion;
    
    @DbColumn
    public String identifier;
    
    @DbColumn
    public Date publishedDate;
    
    /**
     * Set by markAsPurchased(). While it is non-null, isIssueFree() returns true without
     * consulting MarketHistory.
     */
    @DbColumn
    public Date purchaseDate;
    
    /**
     * A non-null value is what getIssueState() and isDownloaded() treat as installed, unless the
     * install task reports MODIFIED.
     */
    @DbColumn
    public Date downloadedDate;
    
    @DbColumn
    public String landscapePreviewImageUrl;
    
    @DbColumn
    public String landscapeThumbnailImageUrl;
    
    @DbColumn
    public String portraitPreviewImageUrl;
    
    @DbColumn
    public String portraitThumbnailImageUrl;
    
    @DbColumn
    public Boolean isFree;
    
    @DbColumn
    public String displayPrice;
    
    @DbColumn
    public String purchaseId;
    
    @DbColumn
    public Boolean isModified;
    
    /**
     * Only allIssuesBySortOrder() and allIssuesForPublication() drop rows with this flag.
     * getLatestIssue(), allPurchasableIssues() and mostRecentBefore() still return them.
     */
    @DbColumn
    public Boolean isDeleted;
    
    @DbColumn
    public Boolean autoDownload;
    
    @DbColumn
    public String retinaBundleUrl;
    
    @DbColumn
    public String direction;
    
    /**
     * Holds a PurchaseMethods code. getPurchaseMethod() fills it lazily when it is null, and the
     * computed value reaches the database only on the next save().
     */
    @DbColumn
    public Integer purchaseMethod;

    @DbColumn
    public String title;
    
    @DbColumn
    public String subtitle;
    
    @DbColumn
    public String description;
    
    /**
     * When this is non-null and the install manager has no task for the identifier,
     * getIssueState() reports STATE_DOWNLOADING.
     */
    @DbColumn
    public Long downloadManagerId;
    
    @DbColumn
    public String lastViewedPageId;
    
    /**
     * Persisted as the config row's id through bindActiveRecord. After a load it is a lazy
     * ApplicationConfig holding only _id, so it must be refreshed before other fields such as
     * displayName can be read.
     */
    @DbColumn(cascadeSetNull=true)
    public ApplicationConfig config;
    
    @DbColumn
    public String landscapeThumbnailImageAssetsPrefix;
    
    @DbColumn
    public String portraitThumbnailImageAssetsPrefix;
    
    @DbColumn
    public String landscapePreviewImageAssetsPrefix;
    
    @DbColumn
    public String portraitPreviewImageAssetsPrefix;
    
    @DbColumn
    public Long bundleSize;
    
    @DbColumn
    public Boolean  isMultivariant;
    
    /**
     * Returned by getSupportedOrientation() when the first and last pages differ, and also when it
     * cannot decide. Otherwise that method returns a PageOrientation code, so callers compare its
     * result against both kinds of value.
     */
    public static final int SUPPORT_BOTH_ORIENTATION = 2;
    
    /**
     * Codes returned by getIssueState(). They are distinct integers with no ordering meaning.
     */
    public final static int STATE_DOWNLOADABLE = 0;
    
    public final static int STATE_DOWNLOADING = 1;
    
    public final static int STATE_INSTALLED = 2;
    
    public final static int STATE_PURCHASABLE = 3;
    
    public final static int STATE_UNZIPPING = 4;
    
    public final static int STATE_PARSING = 5;
    
    public final static int STATE_UPDATING = 6;
    
    /**
     * Filled by the first call to baseIssuePath() that produces a path, and never cleared in this
     * class. Changing identifier afterwards does not move the path.
     */
    private String calculatedBaseIssuePath;
    
    /**
     * Broadcasts the given event name with the identifier under the "ISSUE_ID" key. The save
     * overloads call it after a successful write, using "ISSUE_SAVED" or "ISSUE_PURCHASED".
     */
    public void notifySaved(String event) {
        EventCentre ec = AppStudioCore.getEventCentre();
        Bundle params = new Bundle();
        params.putString("ISSUE_ID", identifier);
        ec.send(event, params);
    }
    
    /**
     * The checks run in a fixed precedence order. Example: downloadedDate is null, there is no
     * install task, downloadManagerId is null, isIssueFree() is false and in-app purchase is
     * enabled, so the method returns STATE_PURCHASABLE. With in-app purchase disabled, the same
     * row returns STATE_DOWNLOADABLE.
     */
    public int getIssueState() {
        // A single-issue app ships its content, so every issue reports installed regardless of
        // stored dates.
        if(Constants.SINGLE_ISSUE_APP)
            return Issue.STATE_INSTALLED;
        
        IssueTaskState issuesTaskState = getInstallState();
        
        // MODIFIED is tested before downloadedDate, so an installed issue that is being updated
        // reports STATE_UPDATING rather than STATE_INSTALLED.
        if(issuesTaskState!=null&&issuesTaskState==IssueTaskState.MODIFIED) {
            return Issue.STATE_UPDATING;  
        }
        else if (downloadedDate == null) {
            // A live install task maps its phase to a state. DOWNLOAD_COMPLETE or UNZIPPING gives
            // unzipping, UNZIP_COMPLETE or PARSING gives parsing, and any other task state counts
            // as downloading.
            if (issuesTaskState != null) {
                if (issuesTaskState == IssueTaskState.DOWNLOAD_COMPLETE
                        || issuesTaskState == IssueTaskState.UNZIPPING) {
                    return Issue.STATE_UNZIPPING;
                    
                } else if (issuesTaskState == IssueTaskState.UNZIP_COMPLETE
                        || issuesTaskState == IssueTaskState.PARSING ) {
                    return Issue.STATE_PARSING;
                } else {
                    return Issue.STATE_DOWNLOADING;
                }
            } else if (downloadManagerId == null) {
                if(!isIssueFree() &&
                        Constants.ENABLE_IN_APP_PURCHASE)
                    return Issue.STATE_PURCHASABLE;
                else
                    return Issue.STATE_DOWNLOADABLE;
            } else {
                // A download id without a tracked task is still reported as downloading.
                return Issue.STATE_DOWNLOADING;
            }
        }
        return Issue.STATE_INSTALLED;
    }
    
    
    /**
     * Answers whether the issue can be opened without buying, not just the isFree flag. It returns
     * false only when all of these hold: isFree is false or null, purchaseId is non-empty,
     * purchaseDate is null, MarketHistory has no purchase for purchaseId, and no subscription
     * covers publishedDate for this config. Example: isFree is null, purchaseId is "p1" and
     * purchaseDate is null, but a subscription covers the date, so the result is true.
     */
    public boolean isIssueFree() {
        if(!isFree()) {
            if(purchaseId!=null&&!"".equals(purchaseId)) {
                if(purchaseDate==null) {
                   if(!MarketHistory.isPurchased(purchaseId)) {
                       if(!MarketHistory.isUnderSubscription(publishedDate, this.config == null ? null : this.config._id)) {
                          return false;
                       }
                   }
                }
            }
            
        }
        return true;
    }
    
    /**
     * Looks up the install task by identifier. getIssueState() handles a null result as the case
     * where no task is tracked.
     */
    private IssueTaskState getInstallState() {
        return AppStudioCore.getInstance().getInstallManager().getIssueTaskState(identifier);
    }
    
    /**
     * Lazy fields are loaded first so that downloadedDate and downloadManagerId hold real values
     * before getIssueState() reads them. Any load failure is logged and reported as not viewable.
     */
    public boolean viewable(SQLiteDatabase db) {
        try {
            refreshIfLazy(db);
            return this.getIssueState() == STATE_INSTALLED;
        } catch (DatabaseException e) {
            Log.w(TAG, "Failed to check if the issue was viewable.", e);
        } catch (NoSuchFieldException e) {
            Log.w(TAG, "Failed to check if the issue was viewable.", e);
        }
        return false;
    }
    
    /**
     * if the issue isn't in the DB, then this will return null
     *
     */
    public static Issue issueForIdentifier(SQLiteDatabase db, String identifier, boolean refresh) {
        // A blank Issue with only identifier set serves as the match template for selectAll().
        Issue issue = new Issue();
        issue.setIdentifier(identifier);
        Issue returnedIssue = null;

        try {
            List<Issue> returnedIssues = issue.selectAll(db);
            
            // Only the first match is used, and any further rows with the same identifier are
            // ignored. On a database or reflection failure the error is logged and null is
            // returned.
            if (returnedIssues.size() > 0) {
                returnedIssue = returnedIssues.get(0);
                if (refresh) {
                    returnedIssue.refreshIfLazy(db);
                }
            }
        } catch (DatabaseException e) {
            Log.w(TAG, "Error trying to find and issue with identifier " + identifier, e);
        } catch (NoSuchFieldException e) {
            Log.w(TAG, "Error trying to find and issue with identifier " + identifier, e);
        }

        return returnedIssue;
    }
    
    /**
     * if the issue isn't in the DB, then this will return null
     *
     */
	public static Issue issueForPurchaseId(String purchaseId) {
		// Declared outside the inner try so that the outer finally can close it after the return
		// value is computed.
		Cursor c = null;
		try {
			Issue issue = new Issue();
			issue.setPurchaseId(purchaseId);
			Issue returnedIssue = null;
			SQLiteDatabase db = null;
			try {
				db = AppStudioCore.getInstance().getReadableDatabase();
				// Reads the first row whose purchaseId matches, from the readable database. Any
				// exception during the query or population is logged and yields null.
				c = db.rawQuery("SELECT * FROM Issue WHERE purchaseId=?",	new String[] { purchaseId });

				if (c.moveToNext()) {
					returnedIssue = new Issue();
					returnedIssue.populateFromCursor(db, c);
				}
			} catch (Exception e) {
				Log.e(TAG, "fail to get issue identifier "+e);
			}

			return returnedIssue;
		} finally {
			if(c!=null&&!c.isClosed()) {
				c.close();
			}
		}
	}
	
	/**
	 * Removes this issue's records from the separate search database, keyed by identifier rather
	 * than _id.
	 */
	public void deleteSearchData() {
		AppStudioCore.getInstance().getSearchDatabaseHelper().deleteRecordsById(this.getIdentifier());
	}
	
	/**
	 * All three deletes run in one transaction. If any of them throws, setTransactionSuccessful()
	 * is skipped, endTransaction() rolls all three back, and the method returns false.
	 */
	public boolean deleteContentsAndPages(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.delete("ContentsInfo", "issue=" + this._id, null);
            db.delete("Page", "issue=" + this._id, null);
            db.delete("Content", "issue=" + this._id, null);
            db.setTransactionSuccessful();
            return true;
        } catch (Throwable e) {
            Log.e(TAG, "Failed to delete issue content and pages", e);
            return false;
        } finally {
            db.endTransaction();
        }
    }
	/**
	 * Reads the issue's page identifiers first, then deletes BookMarks rows matching each one.
	 * Because it finds pages through the Page table, it must run before deleteContentsAndPages()
	 * removes those rows, or it finds nothing to delete. It uses no transaction, so deletes made
	 * before an exception remain, even though it then returns false.
	 */
	public boolean deleteBookmarks(SQLiteDatabase db) {
	    List<String> pageIds = new ArrayList<String>();
	    try {
            Cursor c = db.rawQuery("SELECT identifier FROM Page WHERE issue=?", new String[]{this._id.toString()});
            // All ids are collected and the cursor is closed before any delete runs, so the loop
            // below does not modify the table while it is still being read.
            while(c.moveToNext()){
                pageIds.add( DbHelper.stringFromCursor(c,"identifier"));
            }
            c.close();
            for(String pageId : pageIds){
           	 db.delete("BookMarks", "pageIdentifier=?",new String[]{pageId});
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Fail to delete bookmarks"+e);
    }
	    return false;
	 
	}
	
	/**
	 * Tags are deleted before their bookmarks because the subquery reaches the tags through
	 * UserBookmark rows. Reversing the order would leave those tag rows unreachable. Exceptions
	 * from either statement propagate to the caller.
	 */
	public void deleteUserBookmarks(SQLiteDatabase db) {
		// First, delete all user item tags for this issue's bookmarks.
		SQLiteStatement deletestmt = db.compileStatement("DELETE FROM UserItemTags WHERE userBookmark IN (SELECT ub._id FROM UserBookmark AS ub WHERE ub.issue=?)");
		DbHelper.bindLong(deletestmt, 1, getId());
		deletestmt.execute();
		db.delete("UserBookmark", "issue=?",
				new String[] { getId() + "" });
	}
	
	/**
	 * Same order as deleteUserBookmarks(): tags first, because the subquery finds them through
	 * UserNote rows that the second delete removes.
	 */
	public void deleteUserNotes(SQLiteDatabase db) {
		// First, delete all user item tags for this issue's notes.
		SQLiteStatement deletestmt = db.compileStatement("DELETE FROM UserItemTags WHERE userNote IN (SELECT un._id FROM UserNote AS un WHERE un.issue=?)");
		DbHelper.bindLong(deletestmt, 1, getId());
		deletestmt.execute();
		db.delete("UserNote", "issue=?",
				new String[] { getId() + "" });
	}

    public boolean isDownloaded() {
        return (downloadedDate != null);
    }
    
    public Long getDownloadManagerId() {
        return downloadManagerId;
    }
    
    public void setDownloadManagerId(Long downloadManagerId) {
        this.downloadManagerId = downloadManagerId;
    }
    
    public String getMinAppVersion() {
        return minAppVersion;
    }
    public void setMinAppVersion(String minAppVersion) {
        this.minAppVersion = minAppVersion;
    }
    public String getIdentifier() {
        return identifier;
    }
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
    
    /**
     * Replaces every character other than letters, digits and underscore with an underscore.
     * Example: "spring issue.v2" becomes "spring_issue_v2". A null identifier gives null.
     */
    public String identifierAsDirectoryName() {
        if(this.identifier != null) {
            return this.identifier.replaceAll("\\W", "_");
        }
        return null;
    }
    
    /**
     * In a single-issue app the path is the files directory plus the asset file name. Otherwise it
     * is the files directory plus identifierAsDirectoryName(). When the identifier is null nothing
     * is cached, so null is returned and the path is recomputed on the next call.
     */
    public String baseIssuePath(Context context) {
        if(calculatedBaseIssuePath == null) {
            if(Constants.SINGLE_ISSUE_APP) {
                calculatedBaseIssuePath = AppStudioCore.getInstance().getAppStudioFilesDirectory(null) + File.separator + AppStudioCore.getInstance().getAssetFileName();
            }else {
                String dirName = identifierAsDirectoryName();
                if(dirName != null) {
                    calculatedBaseIssuePath = AppStudioCore.getInstance().getAppStudioFilesDirectory(null) + File.separator + dirName;
                }
            }
        }
        return calculatedBaseIssuePath;
    }
    
    /**
     * Both content file paths hang off baseIssuePath(), so they follow its caching and
     * single-issue rules.
     */
    public String issueXmlPath(Context context) {
        return baseIssuePath(context) + File.separator + "issue.xml";
    }
    
    public String issueJsonPath(Context context) {
        return baseIssuePath(context) + File.separator + "issue.json";
    }
    
    public Date getPublishedDate() {
        return publishedDate;
    }
    public void setPublishedDate(Date publishedDate) {
        this.publishedDate = publishedDate;
    }
    public Date getPurchaseDate() {
        return purchaseDate;
    }
    public void setPurchaseDate(Date purchaseDate) {
        this.purchaseDate = purchaseDate;
    }
    public Date getDownloadedDate() {
        return downloadedDate;
    }
    public void setDownloadedDate(Date downloadedDate) {
        this.downloadedDate = downloadedDate;
    }
    public String getLandscapePreviewImageUrl() {
        return landscapePreviewImageUrl;
    }
    public void setLandscapePreviewImageUrl(String landscapePreviewImageUrl) {
        this.landscapePreviewImageUrl = landscapePreviewImageUrl;
    }
    public String getLandscapeThumbnailImageUrl() {
        return landscapeThumbnailImageUrl;
    }
    public void setLandscapeThumbnailImageUrl(String landscapeThumbnailImageUrl) {
        this.landscapeThumbnailImageUrl = landscapeThumbnailImageUrl;
    }
    public String getPortraitPreviewImageUrl() {
        return portraitPreviewImageUrl;
    }
    public void setPortraitPreviewImageUrl(String portraitPreviewImageUrl) {
        this.portraitPreviewImageUrl = portraitPreviewImageUrl;
    }
    public String getPortraitThumbnailImageUrl() {
        return portraitThumbnailImageUrl;
    }
    public void setPortraitThumbnailImageUrl(String portraitThumbnailImageUrl) {
        this.portraitThumbnailImageUrl = portraitThumbnailImageUrl;
    }
    /**
     * The boxed flags may be null when the column is null. This getter and the matching ones below
     * treat null as false.
     */
    public boolean isFree() {
        return isFree != null ? isFree.booleanValue() : false;
    }
    public void setFree(Boolean isFree) {
        this.isFree = isFree;
    }
    public boolean isModified() {
        return this.isModified != null ? isModified.booleanValue() : false;
    }
    public void setModified(Boolean isModified) {
        this.isModified = isModified;
    }
    public boolean isDeleted() {
        return this.isDeleted != null ? isDeleted.booleanValue() : false;
    }
    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
    public void setAutoDownload(boolean isAutoDownload) {
        this.autoDownload = isAutoDownload;
    }
    public boolean isAutoDownload() {
        return this.autoDownload != null ? this.autoDownload.booleanValue() : false;
    }
    public String getDisplayPrice() {
        return displayPrice;
    }
    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }
    
    public String getPurchaseId() {
        return purchaseId;
    }
    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }
    /**
     * Passing null clears the stored code, so the next getPurchaseMethod() call derives it again.
     */
    public void setPurchaseMethod(PurchaseMethods method) {
        if(method == null)
            purchaseMethod = null;
        else
            purchaseMethod = method.getCode();
    }
    /**
     * When no code is stored, subscription coverage is checked first and an individual purchase
     * second. A purchase gives GOOGLE if BILLING_MANAGER is "google" and AMAZON otherwise. Without
     * a purchase, an empty purchaseId or isFree gives FREE, and anything else gives THIRD_PARTY.
     * Example: purchaseId "abc", not purchased, isFree false gives THIRD_PARTY. The result is
     * cached in the field only.
     */
    public PurchaseMethods getPurchaseMethod() {
        if(purchaseMethod == null) {
            Long configId = config == null ? null : config._id;
            boolean purchased = MarketHistory.isUnderSubscription(publishedDate, configId);
            if(!purchased) {
                purchased = MarketHistory.isPurchased(purchaseId);
            }
            purchaseMethod = (purchased ?
                    (Constants.BILLING_MANAGER.equals("google") ?
                            PurchaseMethods.GOOGLE :
                            PurchaseMethods.AMAZON ) :
                            (TextUtils.isEmpty(purchaseId) || isFree() ?
                                    PurchaseMethods.FREE :
                                    PurchaseMethods.THIRD_PARTY
                                    )).getCode();
        }
        return PurchaseMethods.purchaseMethodsForCode(purchaseMethod);
    }
    public String getLandscapeThumbnailImageAssetsPrefix() {
        return landscapeThumbnailImageAssetsPrefix;
    }
    public void setLandscapeThumbnailImageAssetsPrefix(
            String landscapeThumbnailImageAssetsPrefix) {
        this.landscapeThumbnailImageAssetsPrefix = landscapeThumbnailImageAssetsPrefix;
    }
    public String getPortraitThumbnailImageAssetsPrefix() {
        return portraitThumbnailImageAssetsPrefix;
    }
    public void setPortraitThumbnailImageAssetsPrefix(
            String portraitThumbnailImageAssetsPrefix) {
        this.portraitThumbnailImageAssetsPrefix = portraitThumbnailImageAssetsPrefix;
    }
    public String getLandscapePreviewImageAssetsPrefix() {
        return landscapePreviewImageAssetsPrefix;
    }
    public void setLandscapePreviewImageAssetsPrefix(
            String landscapePreviewImageAssetsPrefix) {
        this.landscapePreviewImageAssetsPrefix = landscapePreviewImageAssetsPrefix;
    }
    public String getPortraitPreviewImageAssetsPrefix() {
        return portraitPreviewImageAssetsPrefix;
    }
    public void setPortraitPreviewImageAssetsPrefix(
            String portraitPreviewImageAssetsPrefix) {
        this.portraitPreviewImageAssetsPrefix = portraitPreviewImageAssetsPrefix;
    }
    public String getTitle() {
        return title;
    }
    public void setTitle(String titleText) {
        this.title = titleText;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public void setSubtitle(String subtitleText) {
        this.subtitle = subtitleText;
    }
    public String getDescription() {
        return description;
    }
    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getLastViewedPageId() {
        return lastViewedPageId;
    }
    public void setLastViewedPageId(String lastViewedPageId) {
        this.lastViewedPageId = lastViewedPageId;
    }
    
    
    public Long getBundleSize() {
        return bundleSize;
    }

    public void setBundleSize(Long bundleSize) {
        this.bundleSize = bundleSize;
    }
    public boolean isMultivariant() {
        return isMultivariant != null ? isMultivariant.booleanValue() : false;
    }
    
    public void setMultivariant(boolean isMultivariant) {
        this.isMultivariant = isMultivariant;
    }
    
    public void setDirection(String direction){
    	this.direction=direction;
    }

	public String getDirection() {
		return direction;
	}
    
	/**
	 * The sort column name comes from the user's "sorting_order" preference, falling back to the
	 * default in AppStudioSettingsActivity, and is always sorted descending. Deleted issues are
	 * filtered out in memory. If the query fails, the list is returned empty.
	 */
	public static List<Issue> allIssuesBySortOrder(SQLiteDatabase db){
	    Context context = AppStudioCore.getInstance().getApplicationContext();
	    SharedPreferences sharedPreferences = SharedPreferencesHelper.getUsersSettingsPreferences(context);
	    String sort_order = sharedPreferences.getString("sorting_order", AppStudioSettingsActivity.DEFAULT_SORTING_ORDER);
		List<Issue> issues = new ArrayList<Issue>();
		Issue issueCondition = new Issue();
		try {
			List<Issue> temp_issues = issueCondition.query(db, null, null,null, null, null, sort_order+" DESC");
			for(Issue temp:temp_issues) {
				if(!temp.isDeleted()) {
					issues.add(temp);
				}
			}
		} catch(DatabaseException e) {
			Log.w(TAG, "Failed to query issues", e);
		} catch(NoSuchFieldException e) {
			Log.w(TAG, "Failed to query issues", e);
		}
		
		return issues;
	}
	
	/**
	 * Takes the single newest row by publishedDate, including rows flagged as deleted. Returns
	 * null when the table is empty or the query fails.
	 */
	public static Issue getLatestIssue(SQLiteDatabase db) {
		Cursor c = null;
		Issue latest = null;
		try {
			c = db.rawQuery("SELECT * FROM Issue AS iu ORDER BY iu.publishedDate DESC LIMIT 1", new String[]{});
			if(c.moveToFirst()) {
				latest = new Issue();
				latest.populateFromCursor(db, c);
				
			}
		} catch(Throwable e) {
		    Log.w(TAG, "Failed to get latest issue", e);
        } finally {
			if(c!=null&&!c.isClosed()) {
				c.close();
            }
		}
		return latest;
	}
	
	/**
	 * Calendar.getInstance() uses the device's default time zone, so a date near the turn of a
	 * year can report a different year on devices in different zones.
	 */
	public int getPublishedYear() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(publishedDate);
        return calendar.get(Calendar.YEAR);
    }
	
	/**
	 * config and its _id are dereferenced to build the query argument. Deleted issues are skipped,
	 * and any failure returns the issues collected so far.
	 */
	public static List<Issue> allIssuesForPublication(SQLiteDatabase db, ApplicationConfig config) {
	    List<Issue> issues = new ArrayList<Issue>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM Issue WHERE config=?", new String[] {""+config._id});
            while(c.moveToNext()) {
                Issue issue = new Issue();
                issue.populateFromCursor(db, c);
                if (!issue.isDeleted()) {
                    issues.add(issue);
                }
            }
        } catch(Throwable e) {
            Log.w(TAG, "Failed to query issues", e);
        } finally {
            if(c!=null&&!c.isClosed()) {
                c.close();
            }
        }
        
        return issues;
    }
	
	/**
	 * Selects rows whose purchaseId is present and not blank after trimming, newest first,
	 * including deleted ones. Only DatabaseException is caught here, so other exceptions reach the
	 * caller.
	 */
	public static List<Issue> allPurchasableIssues(SQLiteDatabase db) {
        List<Issue> issues = new ArrayList<Issue>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT * FROM Issue WHERE purchaseId IS NOT NULL AND TRIM(purchaseId) <> '' ORDER BY publishedDate DESC", null);
            while(c.moveToNext()) {
                Issue issue = new Issue();
                issue.populateFromCursor(db, c);
                issues.add(issue);
            }
        } catch(DatabaseException e) {
            Log.w(TAG, "Failed to query issues ", e);
        } finally {
            if(c!=null&&!c.isClosed()) {
                c.close();
            }
        }
        
        return issues;
    }
	
	/**
	 * Resolves the subscription by its identifier key, with refresh enabled, and delegates to the
	 * overload below.
	 */
	public static void setMostRecentBeforeDateAsPurchased(Date date, String key, PurchaseMethods purchaseMethod) throws DatabaseException {
	    setMostRecentBeforeDateAsPurchased(date, Subscription.subscriptionForIdentifier(key, true), purchaseMethod);
	}
	
    /**
     * The configs come from the subscription's own config when it has one, and from every config
     * otherwise. A null subscription leaves the list empty, so nothing is marked. For each config,
     * the newest issue published on or before the date is marked as purchased with the current
     * time, not with the given date. Example: two configs and a subscription with no config mark
     * at most two issues.
     */
    public static void setMostRecentBeforeDateAsPurchased(Date date, Subscription subscription, PurchaseMethods purchaseMethod) throws DatabaseException {
        List<ApplicationConfig> configs = new ArrayList<ApplicationConfig>();
        SQLiteDatabase db = AppStudioCore.getInstance().getWritableDatabase();
        if (subscription != null) {
            if (subscription.config != null) {
                configs.add(subscription.config);
            } else {
                configs = ApplicationConfig.allConfigs(db);
            }
        }
        List<Issue> issues = mostRecentBefore(db, date, configs);
        
        db = AppStudioCore.getInstance().getWritableDatabase();
        for(Issue issue : issues) {
            // Issues that already have a purchaseDate keep their original date and method.
            if(issue.purchaseDate == null) {
                issue.markAsPurchased(db, new Date(), purchaseMethod);
            }
        }
    }
    
    /**
     * Yields at most one issue per config, in config order. A config with no qualifying issue, or
     * whose lookup fails, contributes nothing.
     */
    public static List<Issue> mostRecentBefore(SQLiteDatabase db, Date date, List<ApplicationConfig> configs) {
        List<Issue> issues = new ArrayList<Issue>();
        Issue issue;
        for (ApplicationConfig config : configs) {
            issue = mostRecentBefore(db, date, config._id);
            if (issue != null) {
                issues.add(issue);
            }
        }
        return issues;
    }
	
	/**
	 * The bound is inclusive, and rows flagged as deleted can still be returned. The comparison is
	 * against date.getTime() in milliseconds, so it matches only when publishedDate is stored as
	 * epoch milliseconds. Any failure, including a null publicationId, is logged and returns null.
	 */
	public static Issue mostRecentBefore(SQLiteDatabase db, Date date, Long publicationId) {    
	    Cursor cursor = null;
        Issue issue = null;
        try {
            String selection = "" + date.getTime();
            cursor = db.rawQuery("SELECT * FROM Issue WHERE config=? AND publishedDate <= ? ORDER BY publishedDate DESC LIMIT 1", new String[] { publicationId.toString(), selection });
            if(cursor.moveToNext()) {
                issue = new Issue();
                issue.populateFromCursor(db, cursor);
            }
        } catch(Exception e) {
            Log.w(TAG, "Failed to find an Issue.", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return issue;
    }
	
	public List<ContentsInfo> getContentsInfoForVariation(SQLiteDatabase db, PageOrientation pageOrientation) {
        Cursor c = null;
        List<ContentsInfo> infos = new ArrayList<ContentsInfo>();
        try {
            // The inner join on firstPage keeps only entries whose first page exists, and orders
            // them by that page's _id so they follow page insertion order.
            c = db.rawQuery("SELECT ci.* FROM ContentsInfo AS ci INNER JOIN PAGE AS p ON ci.firstPage=p._id WHERE ci.issue=? AND ci.orientation=? ORDER BY p._id ASC", new String[] {""+_id, ""+pageOrientation.getCode()});
            
            while(c.moveToNext()) {
                ContentsInfo info = new ContentsInfo();
                info.populateFromCursor(db, c);
                infos.add(info);
            }
        } catch(Throwable e) {
            Log.w(TAG, "Failed to get ContentsInfo", e);
        } finally {
            if(c!=null&&!c.isClosed()) {
                c.close();
            }
        }
        return infos;
    }
    
    /**
     * Retrieves all the pages for the passed in orientation, leaving out TOC pages
     *
     */
    public List<Page> getPagesForVariation(SQLiteDatabase db, PageOrientation orientation) {
        // A Page template carrying this issue and the orientation selects the candidates. If that
        // query fails, the list stays empty.
        List<Page> pages = new ArrayList<Page>();
        Page pageRelationship = new Page();
        pageRelationship.setOrientation(orientation);
        pageRelationship.setIssue(this);
        
        try {
            pages = pageRelationship.selectAll(db);
        } catch(DatabaseException e) {
            e.printStackTrace();
        } catch(NoSuchFieldException e) {
            e.printStackTrace();
        }
        
        // Every PageContent for this issue and orientation is loaded, and the page of each TOC
        // content is removed from the result.
        List<PageContent> pageContents = PageContent.getPageContentForIssueInOrientation(this, orientation);
        
        for(PageContent pageContent:pageContents) {
            try {
                pageContent.content.refreshIfLazy(db);
                pageContent.page.refreshIfLazy(db);
            } catch(DatabaseException e) {
                Log.e(TAG, "PageContent refresh error "+e);
            } catch(NoSuchFieldException e) {
                Log.e(TAG, "PageContent refresh error "+e);
            }
            
             // The type check still runs when the refresh above failed. List.remove drops only the
             // first element equal to that page.
             if(pageContent.content.getContentType() == ContentType.TOC){    
                    pages.remove(pageContent.page);
             }
        }
        return pages;
    }
    
    /**
     * When the issue has more than one font size, only pages for the size chosen by
     * Font.appropriateSizeForIssue are scanned. Each page is judged by its first content. The
     * method returns true at the first TOC page, and the finally block still closes the cursor on
     * that early return.
     */
    public boolean hasTOCPages(SQLiteDatabase db, PageOrientation orientation) {
        List<Integer> fontSizes = Font.fontSizeForIssue(db, getIdentifier());
        
        Cursor cursor = null;
        try {
            if (fontSizes.size() > 1) {
                cursor = Page.pagesForIssue(db, this, orientation, Font.appropriateSizeForIssue(fontSizes, getIdentifier()));
            } else {
                cursor = Page.pagesForIssue(db, this, orientation);
            }
            
            while(cursor.moveToNext()) {
                Page p = new Page();
                p.populateFromCursor(db, cursor);
                
                ContentType cType = p.getFirstContent(db).getContentType();
                if (cType == ContentType.TOC) {
                    return true;
                }
            }
        } catch(DatabaseException e) {
            Log.e(TAG, "filterIssuePages" + e);
        } finally {
            if (cursor !=null && !cursor.isClosed()) 
                cursor.close();
        }
        return false;
    }
    
    
    /**
     * Only the first and last rows of the page query are compared, and pages between them are not
     * examined. Example: a first code for landscape and a last code for portrait give
     * SUPPORT_BOTH_ORIENTATION, while equal codes give that orientation's code. No pages, null
     * codes or an exception also give SUPPORT_BOTH_ORIENTATION.
     */
    public int getSupportedOrientation() {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = AppStudioCore.getInstance().getReadableDatabase();
            c = db.rawQuery("SELECT orientation FROM Page WHERE issue=?", new String[] {_id.toString()});
            PageOrientation firstOrientation = null;
            if (c.moveToFirst()) {
                Integer code = DbHelper.integerFromCursor(c, "orientation");
                if (code != null) {
                    firstOrientation = PageOrientation.orientationForCode(code);
                }
            }

            PageOrientation lastOrientation = null;
            if (c.moveToLast()) {
                Integer code = DbHelper.integerFromCursor(c, "orientation");
                if (code != null) {
                    lastOrientation = PageOrientation.orientationForCode(code);
                }
            }

            if (firstOrientation != null && lastOrientation != null) {
                if (firstOrientation != lastOrientation) {
                    return SUPPORT_BOTH_ORIENTATION;
                } else {
                    return firstOrientation.getCode();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get supported orientation "+e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return SUPPORT_BOTH_ORIENTATION;
    }
    
    
    /**
     * Reads the orientation of the first page row the query returns. Null when the issue has no
     * pages, the code is null, or the query fails.
     */
    public PageOrientation getFirstPageOrientation() {
        SQLiteDatabase db = null;
        Cursor c = null;
        PageOrientation orientation = null;
        try {
            db = AppStudioCore.getInstance().getReadableDatabase();
            c = db.rawQuery("SELECT orientation FROM Page WHERE issue=? LIMIT 1", new String[] {_id.toString()});
            if (c.moveToFirst()) {
                Integer code = DbHelper.integerFromCursor(c, "orientation");
                if (code != null) {
                   orientation= PageOrientation.orientationForCode(code);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get supported orientation "+e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        
        return orientation;
    }
    
    /**
     * Returns the first page row the query yields as a fully populated Page, or null when there
     * are none or the query fails.
     */
    public Page getFirstPage(SQLiteDatabase db) {
        Cursor c = null;
        Page page = null;
        try {
            c = db.rawQuery("SELECT * FROM Page WHERE issue=? LIMIT 1", new String[] {_id.toString()});
            
            if (c.moveToFirst()) {
                page = new Page();
                page.populateFromCursor(db, c);
            }
        } catch (Exception e) {
            Log.e(TAG, "failed to get supported orientation "+e);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return page;
    }
    
    /**
     * config is normally a lazy stub after populateFromCursor(), so it is refreshed before
     * displayName is read. Null when there is no config or the refresh fails.
     */
    public String getPublicationTitle() {
        SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
        String issueTitle = null;
        try {
            if(config != null) {
                config.refreshIfLazy(db);
                issueTitle = config.displayName;
            }
            
        } catch (DatabaseException e) {
            Log.e(TAG, "failed to get publication title "+e);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, "failed to get publication title "+e);
        }
        return issueTitle;
    }
    

    /**
     * Matches equals(): two issues with the same identifier hash the same, and a null identifier
     * hashes to 0.
     */
    @Override
    public int hashCode() {
        return identifier == null ? 0 : identifier.hashCode();
    }

    /**
     * Two issues are compared by identifier only. An issue without an identifier equals only
     * itself.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Issue)) {
            return false;
        }
        Issue that = (Issue) o;
        return this.getIdentifier() != null && this.getIdentifier().equals(that.getIdentifier());
    }

    
    /**
     * The base record's upgrade runs first. Each block adds the columns introduced at that schema
     * version, and every block whose threshold exceeds oldVersion runs in order. Example:
     * oldVersion 20 runs the 22, 23, 30 and 32 blocks.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        if (oldVersion < 5) {
            db.execSQL(" ALTER TABLE Issue ADD description String");
        }
        
        if (oldVersion < 8) {
            db.execSQL(" ALTER TABLE Issue ADD COLUMN isModified boolean");
        }
        
        if (oldVersion < 9) {
            db.execSQL(" ALTER TABLE Issue ADD COLUMN isDeleted boolean");
        }
        
        if (oldVersion < 10) {
            db.execSQL(" ALTER TABLE Issue ADD COLUMN autoDownload boolean");
        }
        
        if (oldVersion < 15) {
            db.execSQL(" ALTER TABLE Issue ADD COLUMN retinaBundleUrl String");
        }
        
        if (oldVersion < 22) {
            db.execSQL("ALTER TABLE Issue ADD COLUMN config Integer");
            // Existing issues are all linked to the returned default config when one exists.
            // Otherwise their new config column stays null.
            Long id = ApplicationConfig.getDefaultRecordIdIfNotMultiPub(db);
            if (id != null) {
                db.execSQL("UPDATE Issue SET config=" + id);
            }
        }
        
        if (oldVersion < 23) {
            db.execSQL("ALTER TABLE Issue ADD COLUMN direction String");
            db.execSQL("ALTER TABLE Issue ADD COLUMN purchaseMethod Integer");
            db.execSQL("ALTER TABLE Issue ADD COLUMN landscapeThumbnailImageAssetsPrefix String");
            db.execSQL("ALTER TABLE Issue ADD COLUMN portraitThumbnailImageAssetsPrefix String");
            db.execSQL("ALTER TABLE Issue ADD COLUMN landscapePreviewImageAssetsPrefix String");
            db.execSQL("ALTER TABLE Issue ADD COLUMN portraitPreviewImageAssetsPrefix String");
        }
        
        if (oldVersion < 30) {
            db.execSQL("ALTER TABLE Issue ADD COLUMN bundleSize Integer");
        }
        
        if (oldVersion < 32) {
            db.execSQL("ALTER TABLE Issue ADD COLUMN isMultivariant boolean");
        }
    }
    
    
   

  /**
   * With notify true the save is followed by an "ISSUE_SAVED" event. With false it is a plain save
   * with no event.
   */
  public Long save(SQLiteDatabase db, boolean notify) throws DatabaseException {
        if (notify) {
            return save(db, "ISSUE_SAVED");
        }
        return save(db);
  }
  
  /**
   * The event is sent only after save(db) returns, so a DatabaseException skips it. A null
   * eventName sends nothing.
   */
  protected Long save(SQLiteDatabase db, String eventName) throws DatabaseException {
      Long id = save(db);
      
      if(eventName != null)
          notifySaved(eventName);
      return id;
  }

    /**
     * Uses the current time and the writable database.
     */
    public void markAsPurchased(PurchaseMethods purchaseMethod){
        markAsPurchased(AppStudioCore.getInstance().getWritableDatabase(), new Date(), purchaseMethod);
    }
	
    /**
     * The fields are assigned in memory before saving, then "ISSUE_PURCHASED" is broadcast. Any
     * Throwable is logged and swallowed. A null purchaseMethod fails at getCode() after
     * purchaseDate has already been changed in memory, and nothing is saved.
     */
    public void markAsPurchased(SQLiteDatabase db, Date purchaseDate, PurchaseMethods purchaseMethod) {
        try {
            this.purchaseDate = purchaseDate;
            this.purchaseMethod = purchaseMethod.getCode();
            save(db, "ISSUE_PURCHASED");        
        } catch (Throwable e) {
            Log.e(TAG, "Failed to mark an issue as purchased: " + this.identifier, e);
        }
    }
	
	/**
	 * Does nothing when no issue has this purchaseId. Otherwise it stores the price and saves with
	 * an "ISSUE_SAVED" event, logging a failed save.
	 */
	public static void savePrice(String purchaseId, String price) {
		Issue i = issueForPurchaseId(purchaseId);
		if (i == null) {
			return;
		}
		i.setDisplayPrice(price);
		try {
			i.save(AppStudioCore.getInstance().getWritableDatabase(),true);
		} catch(DatabaseException e) {
			Log.w(TAG,"fail to save issue "+e);
		}
	}
    
	@Override
	public Long save(SQLiteDatabase db) throws DatabaseException {
		SQLiteStatement statement;
		if (this._id == null) {
			statement = Issue.getInsertStatement(db);
		} else {
			statement = Issue.getUpdateStatement(db);
		}
		// The statements are shared statics reused across saves, so values bound by the previous
		// call are cleared first.
		statement.clearBindings();

		DbHelper.bindString(statement, 1, url);
		DbHelper.bindString(statement, 2, etag);
		DbHelper.bindDate(statement, 3, lastModified);
		DbHelper.bindDate(statement, 4, lastPolled);
		DbHelper.bindString(statement, 5, minAppVersion);
		DbHelper.bindString(statement, 6, identifier);
		DbHelper.bindDate(statement, 7, publishedDate);
		DbHelper.bindDate(statement, 8, purchaseDate);
		DbHelper.bindDate(statement, 9, downloadedDate);
		DbHelper.bindString(statement, 10, landscapePreviewImageUrl);
		DbHelper.bindString(statement, 11, landscapeThumbnailImageUrl);
		DbHelper.bindString(statement, 12, portraitPreviewImageUrl);
		DbHelper.bindString(statement, 13, portraitThumbnailImageUrl);
		DbHelper.bindBoolean(statement, 14, isFree);
		DbHelper.bindString(statement, 15, displayPrice);
		DbHelper.bindString(statement, 16, purchaseId);
		DbHelper.bindString(statement, 17, title);
		DbHelper.bindString(statement, 18, subtitle);
		DbHelper.bindString(statement, 19, description);
		DbHelper.bindLong(statement, 20, downloadManagerId);
		DbHelper.bindString(statement, 21, lastViewedPageId);
		DbHelper.bindBoolean(statement, 22, isModified);
		DbHelper.bindBoolean(statement, 23, isDeleted);
		DbHelper.bindBoolean(statement, 24, autoDownload);
		DbHelper.bindString(statement, 25, retinaBundleUrl);
		DbHelper.bindActiveRecord(statement, 26, config);
		DbHelper.bindString(statement,27,direction);
		DbHelper.bindInteger(statement, 28, purchaseMethod);
		DbHelper.bindString(statement, 29, landscapeThumbnailImageAssetsPrefix);
		DbHelper.bindString(statement, 30, portraitThumbnailImageAssetsPrefix);
		DbHelper.bindString(statement, 31, landscapePreviewImageAssetsPrefix);
		DbHelper.bindString(statement, 32, portraitPreviewImageAssetsPrefix);
		DbHelper.bindLong(statement, 33, bundleSize);
		DbHelper.bindBoolean(statement, 34, isMultivariant);
		
		// Only the update statement has a 35th placeholder, the identifier in its WHERE clause.
		if (this._id != null) {
			DbHelper.bindString(statement, 35, identifier);
			statement.execute();
		} else {
			this._id = statement.executeInsert();
		}

		return this._id;
	}

	@Override
	public void populateFromCursor(SQLiteDatabase db, Cursor cursor) throws DatabaseException {
		this._id = DbHelper.longFromCursor(cursor, "_id");
		this.url = DbHelper.stringFromCursor(cursor, "url");
		this.etag = DbHelper.stringFromCursor(cursor, "etag");
		this.lastModified = DbHelper.dateFromCursor(cursor, "lastModified");
		this.lastPolled = DbHelper.dateFromCursor(cursor, "lastPolled");
		this.minAppVersion = DbHelper.stringFromCursor(cursor, "minAppVersion");
		this.identifier = DbHelper.stringFromCursor(cursor,"identifier");
		this.publishedDate = DbHelper.dateFromCursor(cursor, "publishedDate");
		this.purchaseDate = DbHelper.dateFromCursor(cursor, "purchaseDate");
		this.downloadedDate = DbHelper.dateFromCursor(cursor, "downloadedDate");
		this.landscapePreviewImageUrl = DbHelper.stringFromCursor(cursor,"landscapePreviewImageUrl");
		this.landscapeThumbnailImageUrl = DbHelper.stringFromCursor(cursor,"landscapeThumbnailImageUrl");
		this.portraitPreviewImageUrl = DbHelper.stringFromCursor(cursor,"portraitPreviewImageUrl");
		this.portraitThumbnailImageUrl = DbHelper.stringFromCursor(cursor,"portraitThumbnailImageUrl");
		this.isFree = DbHelper.booleanFromCursor(cursor,"isFree");
		this.displayPrice = DbHelper.stringFromCursor(cursor,"displayPrice");
		this.purchaseId = DbHelper.stringFromCursor(cursor,"purchaseId");
		this.title = DbHelper.stringFromCursor(cursor,"title");
		this.subtitle = DbHelper.stringFromCursor(cursor,"subtitle");
		this.description = DbHelper.stringFromCursor(cursor,"description");
		this.downloadManagerId = DbHelper.longFromCursor(cursor, "downloadManagerId");
		this.lastViewedPageId = DbHelper.stringFromCursor(cursor, "lastViewedPageId");
		this.isModified = DbHelper.booleanFromCursor(cursor, "isModified");
		this.isDeleted = DbHelper.booleanFromCursor(cursor, "isDeleted");
		this.autoDownload = DbHelper.booleanFromCursor(cursor, "autoDownload");
		this.retinaBundleUrl = DbHelper.stringFromCursor(cursor, "retinaBundleUrl");
		this.bundleSize = DbHelper.longFromCursor(cursor, "bundleSize");
		

		direction=DbHelper.stringFromCursor(cursor,"direction");
		purchaseMethod = DbHelper.integerFromCursor(cursor, "purchaseMethod");
		landscapeThumbnailImageAssetsPrefix = DbHelper.stringFromCursor(cursor, "landscapeThumbnailImageAssetsPrefix");
		portraitThumbnailImageAssetsPrefix = DbHelper.stringFromCursor(cursor, "portraitThumbnailImageAssetsPrefix");
		landscapePreviewImageAssetsPrefix = DbHelper.stringFromCursor(cursor, "landscapePreviewImageAssetsPrefix");
		portraitPreviewImageAssetsPrefix = DbHelper.stringFromCursor(cursor, "portraitPreviewImageAssetsPrefix");
		
		this.isMultivariant = DbHelper.booleanFromCursor(cursor, "isMultivariant"); 
		
		// A null config column leaves this.config untouched, so a reused object keeps the config
		// it had before.
		Long configId = DbHelper.longFromCursor(cursor, "config");
        if (configId != null) {
            ApplicationConfig config = new ApplicationConfig();
            config._id = configId;
            config.setLazy(true);
            this.config = config;
        }

		handleOneToManyRelationships(db);
	}

	//Compiled statements, each with the database it was compiled on
	public static SQLiteStatement insertStatement;
	/**
	 * insertDb and updateDb hold the database each statement was compiled on, compared by
	 * reference.
	 */
	public static SQLiteStatement updateStatement;
	private static SQLiteDatabase insertDb, updateDb;
	
	/**
	 * Compiled on the first call and reused while the same database is passed in. Another database
	 * (a new one after resetApplicationState closed the old) gets its own statement.
	 */
	public static SQLiteStatement getInsertStatement(SQLiteDatabase db) {
		if (Issue.insertStatement == null || insertDb != db) {
			insertDb = db;
			// Has 34 placeholders, whose order must match binding positions 1 to 34 in save().
			Issue.insertStatement = db.compileStatement("INSERT INTO Issue (url, etag, lastModified, lastPolled, minAppVersion, identifier, publishedDate, purchaseDate, downloadedDate, landscapePreviewImageUrl, landscapeThumbnailImageUrl, portraitPreviewImageUrl, portraitThumbnailImageUrl, isFree, displayPrice, purchaseId, title, subtitle, description, downloadManagerId, lastViewedPageId, isModified, isDeleted, autoDownload, retinaBundleUrl, config, direction, purchaseMethod, landscapeThumbnailImageAssetsPrefix, portraitThumbnailImageAssetsPrefix, landscapePreviewImageAssetsPrefix, portraitPreviewImageAssetsPrefix, bundleSize, isMultivariant) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
		}
		
		return Issue.insertStatement;
	}
	
	/**
	 * Cached the same way as the insert statement. Its 35 placeholders end with the identifier
	 * used in the WHERE clause.
	 */
	public static SQLiteStatement getUpdateStatement(SQLiteDatabase db) {
		if (Issue.updateStatement == null || updateDb != db) {
			updateDb = db;
			Issue.updateStatement = db.compileStatement("UPDATE Issue SET url=?, etag=?, lastModified=?, lastPolled=?, minAppVersion=?, identifier=?, publishedDate=?, purchaseDate=?, downloadedDate=?, landscapePreviewImageUrl=?, landscapeThumbnailImageUrl=?, portraitPreviewImageUrl=?, portraitThumbnailImageUrl=?, isFree=?, displayPrice=?, purchaseId=?, title=?, subtitle=?, description=?, downloadManagerId=?, lastViewedPageId=?, isModified=?, isDeleted=?, autoDownload=?, retinaBundleUrl=?, config=?, direction=?, purchaseMethod=?, landscapeThumbnailImageAssetsPrefix=?,  portraitThumbnailImageAssetsPrefix=?, landscapePreviewImageAssetsPrefix=?, portraitPreviewImageAssetsPrefix=?, bundleSize=?, isMultivariant=?  WHERE identifier=?");
		}
		
		return Issue.updateStatement;
	}
    /**
     * Returns column names for callers that build queries. They must stay equal to the names read
     * in populateFromCursor().
     */
    public static String getDownloadedDateField() {
        return "downloadedDate";
    }
    public static String getPublishedDateField() {
        return "publishedDate";
    }
}
