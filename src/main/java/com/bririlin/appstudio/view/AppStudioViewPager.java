package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.MailTo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.mobileiq.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.ImageViewActivity;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.activities.SlideShowActivity;
import com.bririlin.appstudio.activities.TocViewActivity;
import com.bririlin.appstudio.activities.WebViewActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Content;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.HistoryManager;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.PageEmailShare;
import com.bririlin.appstudio.util.QASPermission;
import com.bririlin.appstudio.util.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AppStudioViewPager extends ViewPager implements AppStudioWebView.AppStudioWebViewDelegate
{
	private static final String TAG = AppStudioViewPager.class.getSimpleName();

	// Referenceable page change types.
	public enum PageChangeType
	{
		/**
		 * Indicates that the event was provoked by initial page selection.
		 */
		FIRST_SELECTION,
		/**
		 * Indicates that the page has changed to the neighbouring page on the left.
		 */
		LEFT,
		/**
		 * Indicates that the page has changed to the neighbouring page on the right.
		 */
		RIGHT,
		/**
		 * Indicates that the page has changed to a page located many pages back to the left.
		 */
		JUMP_LEFT,
		/**
		 * Indicates that the page has changed to a page located many pages forward to the right.
		 */
		JUMP_RIGHT
	};

	/*
	 * The TOC activity.
	 */
	private TocViewActivity mTocActivity;

	/*
	 * The Page View expandable activity.
	 */
	private PageViewActivity mParentActivity;

	/*
	 * The AppStudioViewPager adapter instance.
	 */
	protected AppStudioViewPagerAdapter mPagerAdapter;

	/*
	 * The internal history manager container.
	 */
	private HistoryManager historyManager;

	/**
	 * Interface definition for a callback to be invoked when a a page is changed on the current displayed magazine issue.
	 */
	public interface OnChangedPageListener
	{
		public void onChangedPage(final Page targetPage, final int targetPageIndex, final boolean notifyPageFinished, final boolean reselectionRequested);
		/**
		 * changeType may be null when the adapter reports a selection of the page that was already
		 * current.
		 */
		public void onChangePage(final PageChangeType changeType);
	}

	/*
	 * The OnChangedPage interface reference.
	 */
	private OnChangedPageListener mOnChangedPageListener;

	/**
	 * The currently bound issue data for this adapter.
	 */
	protected Issue mIssue;

	/*
	 * The offline database reference.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Last time stamp at which an HTML5 Video has been shown.
	 */
	private long mHtml5VideoStartTime = 0;

	/**
	 * Last time stamp at which a Native Video has been shown.
	 */
	private long mVideoStartTime = 0;

	/**
	 * Url of the web video just being shown.
	 */
	private String mWebVideoUrl = null;

	public AppStudioViewPager(Context context) {
        super(context);
    }

	public AppStudioViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Reopens the readable database when the cached handle is missing or has been closed
	 * elsewhere.
	 */
	protected SQLiteDatabase getDb()
	{
		if (mDb == null || !mDb.isOpen())
		{
			mDb = AppStudioCore.getInstance().getReadableDatabase();
		}
		return mDb;
	}

	/**
	 * Runs only when the pager is inflated from a layout. A pager built in code alone has no
	 * history manager, and onBackPressed and clearHistory would fail.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// there is one history manager per application scope.
		historyManager = AppStudioCore.getInstance().getHistoryManager();
	}

   /**
    * Lets the pager steal a swipe only when the current web view says the app may scroll. Without
    * a web view or adapter, normal pager handling applies.
    */
   @Override
   public boolean onInterceptTouchEvent(MotionEvent event) {
       boolean shouldIntercept, webViewCanScroll;
       if (mPagerAdapter != null) {
           AppStudioWebView webView = mPagerAdapter.currentWebView();
           if (webView != null) {
        	   webViewCanScroll = webView.appCanScroll();
           }
           else {
               webViewCanScroll = true;
           }
       }
       else
       {
    	   webViewCanScroll = true;
       }

       if(webViewCanScroll) {
           // Errors thrown by the pager's own touch handling are treated as "do not intercept" so
           // that a touch event cannot crash the view.
           try {
        	   shouldIntercept = super.onInterceptTouchEvent(event);
           }
           catch(Throwable t) {
               Log.w(TAG, "Problem in view pager internals touch handling : " + t.getMessage());
               shouldIntercept = false;
           }
       }
       else {
    	   shouldIntercept = false;
       }

       return webViewCanScroll && shouldIntercept;
   }

	public void setOnChangedPageListener(OnChangedPageListener pageChangeListener)
	{
		this.mOnChangedPageListener = pageChangeListener;
	}

	/*
	 * This method handles simply a tap on the current view pager.
	 */
	public void handleSimpleTap()
	{
		// The 500 ms delay gives receivedJavascriptNotification time to cancel the toggle when the
		// tap also hit a scripted element.
		if ( mParentActivity != null)
		{
			mParentActivity.requestToggleActionBarDelayed(500);
		}		
	}
	
	/*
	 * Returns true if running inside the TOC activity. 
	 */
	public boolean isTocActivity()
	{
		return mTocActivity != null;
	}
	
	/*
	 * Force the hiding of the action bar.
	 */
	public void hideActionBar()
	{
		// Assumes one of the initializeWithIssue overloads has run. With neither activity set, the
		// TOC branch dereferences null.
		if (mParentActivity != null)
		{
			mParentActivity.requestHideActionBarDelayed(500);
		}
		else
		{
			mTocActivity.requestToggleActionBarDelayed(500, true);
		}
	}
	
	/*
	 * Force the showing of the action bar.
	 */
	public void showActionBar()
	{
		// Only the TOC activity can be asked to show the bar; in the page view this does nothing.
		if (mTocActivity != null)
		{
			mTocActivity.requestToggleActionBarDelayed(500, false);
		}
	}
	
	/*
	 * Heads up the web view to hightlight the given search term.
	 */
	public void highlightSearchTerm(String searchText)
	{
		// the appstudio web view script processes some of the java calls, triggering some back calls.
		final AppStudioWebView webView = mPagerAdapter.currentWebView();
		// Requires mPagerAdapter to be set. With no current web view the request is dropped.
		if (webView != null)
		{
			webView.highlightSearchTerm(searchText);
		}
	}
	
	/*
	 * Heads up the web view to perform a search with the possible anchor id to navigate to.
	 */
	public void handleAnchor(String anchorId)
	{
		// the appstudio web view script processes some of the java calls, triggering some back calls.
		final AppStudioWebView webView = mPagerAdapter.currentWebView();
		if (webView != null)
		{
			webView.handleAnchor(anchorId);
		}
	}
	
	/*
	 * Called by the inner pager adapter.
	 */
	protected void onPageSelected(int previousPageIndex, int targetPageIndex)
	{
		if (mOnChangedPageListener != null)
		{
			// difference is previous minus target. For example, previous 3 and target 4 gives -1,
			// which is RIGHT; previous 3 and target 7 gives -4, which is JUMP_RIGHT; previous 5
			// and target 4 gives 1, which is LEFT.
			final int difference = previousPageIndex - targetPageIndex;
			PageChangeType typeChange = null;
			if (previousPageIndex == -1)
			{
				typeChange = PageChangeType.FIRST_SELECTION;
			}
			else if (difference == -1)
			{
				typeChange = PageChangeType.RIGHT;
			}
			else if (difference < -1)
			{
				typeChange = PageChangeType.JUMP_RIGHT;
			}
			else if (difference == 1)
			{
				typeChange = PageChangeType.LEFT;
			}
			else if (difference > 1)
			{
				typeChange = PageChangeType.JUMP_LEFT;
			}
			// If the same index is selected again, difference is 0 and the listener receives null.
			// previousPageIndex -1 always means the first selection, whatever the target is.
			mOnChangedPageListener.onChangePage(typeChange);
		}
	}
	
	/*
	 * Called by the inner pager adapter.
	 */
	protected void finishUpdate(Page targetPage, int targetPageIndex, boolean notifyPageFinished, boolean reselectionRequested)
	{
		if (mOnChangedPageListener != null)
		{
			mOnChangedPageListener.onChangedPage(targetPage, targetPageIndex, notifyPageFinished, reselectionRequested);
		}
	}
	
	/*
	 * Updates the adapter content and reselects the resulting current page.
	 */
	public void updateAdapter(boolean isSinglePageMode)
	{
		// when current page is updated we need to change the displayed page.
		int newPageIndex = mPagerAdapter.updatePagerAdapter(this, getDb(), isSinglePageMode);
		// The adapter returns the index that should now be current. The page is reselected by
		// identifier so the pager lands on the same page after its content changed; it is the
		// same page, so history gets no new entry.
		Page newPage = ((AppStudioViewPagerAdapter)getAdapter()).getPage(newPageIndex);
		setPageByIdentifier(newPage.getIdentifier(), false);
		// Notified after reselection, so the rebuilt views use the new current page.
		mPagerAdapter.notifyDataSetChanged();
	}

	/**
	 * Initializes this view with the given issue.
	 * 
	 * @param pageViewActivity	The parent activity.
	 * @param issueId			The identifier for the issue to initialize the view pager to do.
	 */
	public void initializeWithIssue(PageViewActivity pageViewActivity, String issueId)
	{
		mParentActivity = pageViewActivity;
		SQLiteDatabase db = getDb();
		mIssue = Issue.issueForIdentifier(db, issueId, true);
		mPagerAdapter = new AppStudioViewPagerAdapter(this, mIssue, db, false);
        // The adapter has to be assigned first, because the overridden setCurrentItem dereferences
        // mPagerAdapter.
        setAdapter(mPagerAdapter);
        
        // A right-to-left issue opens on the last item, count - 1. For example, a 12-page issue
        // opens at index 11.
        if (Constants.RIGHT_TO_LEFT.equals(mIssue.getDirection())){
			int count = mPagerAdapter.getCount();
			setCurrentItem(count-1);
		}
	}
	
	/**
	 * Initializes this view with the given issue for the TOC activity.
	 * 
	 * @param tocViewActivity	The TOC view activity.
	 * @param issueId			The identifier for the issue to initialize the view pager to do.
	 */
	public void initializeWithIssue(TocViewActivity tocViewActivity, String issueId)
	{
		mTocActivity = tocViewActivity;
		SQLiteDatabase db = getDb();
		mIssue = Issue.issueForIdentifier(db, issueId, true);
		mPagerAdapter = new AppStudioViewPagerAdapter(this, mIssue, db, true);
        setAdapter(mPagerAdapter);
        
        if (Constants.RIGHT_TO_LEFT.equals(mIssue.getDirection())){
			int count = mPagerAdapter.getCount();
			setCurrentItem(count-1);
		}
	}

	/**
	 * Manage the back navigation by moving to the previous page and removing from history stack.
	 * @return true if back navigation has occurred, false otherwise.
	 */
	public boolean onBackPressed()
	{
		// The current page is popped and the previous one peeked. An empty history gives null, so
		// false is returned and the caller handles back itself.
		boolean actionHandled = false;
		// peek at the previous page id - and back navigate the app to it.
		String pageId = historyManager.popAndPeekPageId();
		actionHandled = setPageByIdentifier(pageId, false);
		return actionHandled;
	}
	
	/*
	 * Clear the history for this activity.
	 */
	public void clearHistory()
	{
		historyManager.clearHistory();
	}
	
	/*
	 * Stops the interactive elements of the pages.
	 */
	public void stopInteractiveElements() 
	{
		if (mPagerAdapter != null)
		{
			mPagerAdapter.stopInteractiveElements();
		}
	}

	public void startInteractiveElements()
	{
		if (mPagerAdapter != null)
		{
			mPagerAdapter.startInteractiveElements();
		}
	}

	/*
	 * Do we have a PagerAdapter populated yet?
	 */
	public boolean isPagerAdapterAvailable()
	{
		return mPagerAdapter != null;
	}

	/*
	 * Overriding the setCurrentItem(int page) interface in order to handle page lazy loading.
	 */
	@Override
	public void setCurrentItem(int index)
	{
		// give the adapter a stimulus for lazy loading.
		mPagerAdapter.noteTargetItem(index);
		super.setCurrentItem(index);
	}
	
	/**
	 * Both overrides tell the adapter the target before the pager moves, so lazy loading can
	 * prepare it. Neither may be called before an adapter is set.
	 */
	@Override
	public void setCurrentItem(int index, boolean smoothScroll)
	{
		// give the adapter a stimulus for lazy loading.
		mPagerAdapter.noteTargetItem(index);
		super.setCurrentItem(index, smoothScroll);
	}

	/**
	 * Set the currently selected entity as current page.<br/>
	 * Equivalent to setCurrentPage(targetPage, true).
	 * @param targetPage	The target page to set.
	 * @throws Exception	This method could throw exceptions in case of missing argument or internal state problems.
	 */
	public void setCurrentPage(final Page targetPage) throws Exception
	{
		setCurrentPage(targetPage, true);
	}
	
	/**
	 * Set the currently selected entity as current page.
	 * @param targetPage		The target page to set.
	 * @param smoothSwitch		If smooth switch mode to be used, in case the selection is left/right.
	 * @throws Exception		This method could throw exceptions in case of missing argument or internal state problems.
	 */
	public void setCurrentPage(final Page targetPage, final boolean smoothSwitch) throws Exception
	{
		mPagerAdapter.setCurrentPage(targetPage, smoothSwitch, false);
	}

	/**
	 * Gets the currently selected page.
	 * @return	The page object.
	 */
	public Page getCurrentPage()
	{
		return mPagerAdapter.getCurrentPage();
	}

	/**
	 * Gets the currently selected page index.
	 * @return	the page index.
	 */
	public int getCurrentPageIndex()
	{
		return mPagerAdapter.getCurrentPageIndex();
	}

	/**
	 * Sets the current page by identifier.
	 * @param pageId		The page identifier.
	 * @param animated		If animated swap to be used, in case where the selection is in the left/right direction.
	 */
	public boolean setPageByIdentifier(String pageId, boolean animated)
	{
		return setPageByIdentifier(pageId, animated, false);
	}
	
	/**
	 * Sets the current page by identifier and allows to set the magazine page even if the requested is already selected.
	 * @param pageId				The page identifier.
	 * @param animated				If animated swap to be used, in case where the selection is in the left/right direction.
	 * @param forceSelect			If a force select of the given page id is required.
	 * @return false if no page identifier was given, true otherwise.
	 */
	public boolean setPageByIdentifier(String pageId, boolean animated, boolean forceSelect)
	{
		boolean success = false;
		if (pageId != null)
		{
			try
			{
				mPagerAdapter.setCurrentPageByIdentifier(pageId, animated, forceSelect);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to set a page by identifier.", e);
			}
			// True whenever an identifier was given, even if the adapter threw. As a result, back
			// counts as handled whenever the history held a page.
			success = true;
		}
		return success;
	}
	
	/*
	 * Implementation of the AppStudioWebViewDelegate interface.
	 */
	@Override
	public void receivedJavascriptNotification(String messageId)
	{
		// cancel any existing toggle action bar requests if pending.
		if (mParentActivity != null)
		{
			mParentActivity.cancelPendingToggleActionBar();
		}
	}

	@Override
	public void hyperlink(AppStudioWebView webView, String articleId)
	{
		hyperlink(articleId, 1, null);
	}

	/**
	 * Handle the anchored hyperlink request in case that the actionable anchor point to a different issue specified by it's identifier.
	 * @param issueId	The targeted issue identifier.
	 * @param articleId	The targeted article identifier.
	 * @param variation	The targeted page variation.
	 * @param anchorId	The optional anchor identifier.
	 */
	private void hyperlink(final String issueId, final String articleId, final int variation, final String anchorId)
	{
		// Reads the database directly rather than through getDb, so the cached mDb is not used
		// here.
		final Issue holderIssue = Issue.issueForIdentifier(AppStudioCore.getInstance().getReadableDatabase(), issueId, true);

		if (holderIssue != null)
		{
			if (holderIssue.getIssueState() == Issue.STATE_INSTALLED)
			{
				// Only an installed issue is navigated into. A known but uninstalled issue and an
				// unknown issue each get their own toast.
				hyperlink(holderIssue, articleId, variation, anchorId);
			}
			else
			{
				handleLinkedIssueNotInstalled();
			}
		}
		else
		{
			handleLinkedIssueNotAvailable();
		}
	}
	
	/**
	 * Notifies the user that the linked issue is not installed.
	 */
	public void handleLinkedIssueNotInstalled()
	{
		Toast.makeText(getContext(), R.string.issue_not_installed, Toast.LENGTH_LONG).show();
	}

	/**
	 * Notifies the user that the linked issue is not available.
	 */
	public void handleLinkedIssueNotAvailable()
	{
		Toast.makeText(getContext(), R.string.issue_not_available, Toast.LENGTH_LONG).show();
	}
	
	/*
	 * The common signaling method for active activity when issue and page should be displayed (essentially page reload needs to take place).
	 */
	public void setActivityResult(String issueId, String pageId, String anchorId)
	{
		final Intent data = new Intent();
        data.putExtra("page_view_activity_extra_issue", issueId);
        data.putExtra("com.bririlin.appstudio.activities.PageViewActivity.PAGE_ID", pageId);
        data.putExtra("page_view_activity_extra_anchor_id", anchorId);
	    // Requires the TOC activity; calling this from the page view activity would dereference a
	    // null mTocActivity. The extra keys are the contract with whoever receives the result.
	    mTocActivity.setResult(Activity.RESULT_OK, data);
	    mTocActivity.finish();
	    // Apply push animations in order to reflect the "back" from the perspective of a tabs model.
	    mTocActivity.overridePendingTransition(R.anim.push_left_out, R.anim.push_left_out);
	}

	/**
	 * Handle the anchored hyperlink request in case that the actionable anchor point to a different article.
	 * @param articleId				The targeted article identifier.
	 * @param variationIndex		The targeted page variation.
	 * @param anchorId				The optional anchor identifier.
	 */
	private void hyperlink(final String articleId, final int variationIndex, final String anchorId)
	{
		// Searches the current issue first, then clears the issue so that any issue holding the
		// article can match.
		final Content content = new Content();
	 	content.setIdentifier(articleId);
	 	content.setIssue(mIssue);
     	// first searched within this issue content
		// resolve the target page.
	 	Page page;
        try
        {
        	final PageOrientation orientation = PageOrientation.getPageOrientation(this);
        	page = content.getPageForVariationOnMatchingContent(getDb(), orientation, variationIndex);
        	if (page == null)
        	{
        		// we need to now resolve if article only exists on another issue.
        		content.setIssue(null);
        		page = content.getPageForVariationOnMatchingContent(getDb(), orientation, variationIndex);
        	}

            if (page != null)
            {
            	final Issue pageIssue = page.getIssue();
            	// Loads the lazy issue before its _id and identifier are read.
            	pageIssue.refreshIfLazy(getDb());
            	final boolean sameIssue = pageIssue._id.equals(mIssue._id);
            	if (sameIssue == false)
            	{
            		if (mParentActivity != null)
	                {
	                	// request an issue and page reload in the parent activity.
	                	mParentActivity.reinitializeIssue(pageIssue.identifier, page.identifier);
	                }
	                else
	                {
	                	// signal to the activity creator to handle and supply the issue identifier.
	                	setActivityResult(pageIssue.identifier, page.identifier, anchorId);
	                }
            	}
            	else
            	{
            		// are we on the same page?
            		if (mParentActivity != null)
            		{
            			// simple
		 				setCurrentPage(page, true);
            		}
            		else
            		{
            			// In the TOC, the pager only moves when the target belongs to the article
            			// on the current TOC page. Otherwise the TOC closes and hands the page to
            			// its caller, with a null issue meaning the same issue.
            			final String currentArticleId = getArticleId(((AppStudioViewPagerAdapter)getAdapter()).getPage(getCurrentPageIndex()));
            			if (articleId.equals(currentArticleId))
            			{
            				setCurrentPage(page, true);
            			}
            			else
            			{
            				// signal the TOC activity creator to reload the issue.
	                		setActivityResult(null, page.identifier, anchorId);
	                	}
            		}
	            }
	            
	            // if we have a success and anchor id supplied, do anchor navigation.
		 		if (!TextUtils.isEmpty(anchorId))
		 		{
		 			// Runs for every resolved page, including when the activity is finishing. It
		 			// acts on this pager's current web view.
		 			handleAnchor(anchorId);
		 		}
            }
            else
            {
            	// The article could not be found.
            	Toast.makeText(AppStudioCore.getAppContext(), R.string.article_not_exist, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
        	// Lookup and navigation failures are only logged. The user sees a toast only when no
        	// page is found.
        	Log.w(TAG, "Failed to hyperlink to an article : " + articleId);
        }
	}

	/**
	 * Handle the anchored hyperlink request across multiple different issues.
	 * @param linkedIssue			The targeted issue.
	 * @param articleId				The targeted article identifier.
	 * @param variationIndex		The targeted page variation.
	 * @param anchorId				The optional anchor identifier.
	 */
	private void hyperlink(final Issue linkedIssue, final String articleId, final int variationIndex, final String anchorId)
	{
		final Content content = new Content();
	 	content.setIdentifier(articleId);
	 	content.setIssue(linkedIssue);
     	// first searched within this issue content
		// resolve the target page.
	 	Page page;
        try
        {
        	final PageOrientation orientation = PageOrientation.getPageOrientation(this);
        	page = content.getPageForVariationOnMatchingContent(getDb(), orientation, variationIndex);
            if (page != null)
            {
            	// The same routing as the article-only overload, except the issue is fixed by the
            	// link and is not searched again.
            	final boolean sameIssue = linkedIssue._id.equals(mIssue._id);
            	if (sameIssue == false)
            	{
            		if (mParentActivity != null)
	                {
	                	// request an issue and page reload in the parent activity.
	                	mParentActivity.reinitializeIssue(linkedIssue.identifier, page.identifier);
	                }
	                else
	                {
	                	// signal to the activity creator to handle and supply the issue identifier.
	                	setActivityResult(linkedIssue.identifier, page.identifier, anchorId);
	                }
            	}
            	else
            	{
            		// are we on the same page?
            		if (mParentActivity != null)
            		{
            			// simple
		 				setCurrentPage(page, true);
            		}
            		else
            		{
            			final String currentArticleId = getArticleId(((AppStudioViewPagerAdapter)getAdapter()).getPage(getCurrentPageIndex()));
            			if (articleId.equals(currentArticleId))
            			{
            				setCurrentPage(page, true);
            			}
            			else
            			{
            				// signal the TOC activity creator to reload the issue.
	                		setActivityResult(null, page.identifier, anchorId);
	                	}
            		}
	            }
	            
	            // if we have a success and anchor id supplied, do anchor navigation.
		 		if (!TextUtils.isEmpty(anchorId))
		 		{
		 			handleAnchor(anchorId);
		 		}
            }
            else
            {
            	// The article could not be found.
            	Toast.makeText(AppStudioCore.getAppContext(), R.string.article_not_exist, Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
        	Log.w(TAG, "Failed to hyperlink to an article : " + articleId);
        }
	}
	
	@Override
	public void audio(AppStudioWebView webView, String assetId)
	{
		Log.v(TAG, "Received audio request for asset: " + assetId);
		try
		{
			Context context = getContext();
			// Asset ids are relative to the current page, so audio follows whichever page is
			// selected.
			String audioPath = getCurrentPage().resolveRelativePath(assetId, context, getDb());
			AudioControllerPlayer.playAudio(audioPath, mIssue, getCurrentPageIndex());
		}
		catch (Exception e)
		{
			Log.w(TAG, "Could not play audio asset " + assetId, e);
		}
	}

	@Override
	public void pauseAudio(AppStudioWebView webView)
	{
		AudioControllerPlayer.pauseMediaPlayer();
	}

	@Override
	public void inlineAudio(String javaScriptString)
    {
		try
		{
			// firstly parse the json content as a string.
			JSONObject json = (JSONObject)new JSONTokener(javaScriptString).nextValue();

			// read src field.
			String src = null;
			if (json.has("src"))
			{
				src = json.getString("src");
				if (src != null && src.length() > 0)
				{
					// may need to resolve relative source.
					src = getCurrentPage().resolveRelativePath(src, getContext(), getDb());
				}
			}

			// read loop field.
			boolean loop = false;
			if (json.has("loop"))
			{
				loop = json.getBoolean("loop");
			}

			// read action field.
			boolean play = true;
			if (json.has("action"))
			{
				final String action = json.getString("action");
				// A missing action means play. toggle plays only when nothing is playing, and any
				// other value pauses. For example, {"src":"a.mp3","action":"toggle"} pauses a.mp3
				// while audio is playing.
				play = "play".equalsIgnoreCase(action) ||
						("toggle".equalsIgnoreCase(action) && !AudioControllerPlayer.isPlaying());
			}

			if (play)
			{
				AudioControllerPlayer.playAudioIfNotAlreadyPlaying(src, loop, mIssue, getCurrentPageIndex());
			}
			else
			{
				// When pausing with no src, all audio is paused, not just one source.
				if (src != null && src.length() > 0)
				{
					AudioControllerPlayer.pauseMediaPlayer(src);
				}
				else
				{
					// just pause whatsoever is playing.
					AudioControllerPlayer.pauseMediaPlayer();
				}
			}
		}
		catch (Throwable e)
		{
			Log.w(TAG, "Could not handle inline audio: "+javaScriptString, e);
        }
    }

	@Override
	public void openImage(AppStudioWebView webView, String assetId)
	{
		Log.v(TAG, "Received image request for asset: " + assetId);
		try
		{
			Context context = getContext();
			final Intent imageViewIntent = new Intent(context, ImageViewActivity.class);
			String imagePath = null;
			// we have remote path - this is web image.
			if (assetId.startsWith("http://") || assetId.startsWith("https://"))
			{
				imagePath = assetId;
			}
			else
			{
				// relative resolving page to resolve to the absolute path.
				imagePath = getCurrentPage().resolveRelativePath(assetId, context, getDb());
			}
			// Remote URLs are passed unchanged, while asset ids are resolved against the current
			// page first.
			imageViewIntent.putExtra("com.bririlin.appstudio.activities.ImageViewActivity.IMAGE_PATH_KEY", imagePath);
			context.startActivity(imageViewIntent);
			// Tracked only after the activity started, so a failed launch is not counted.
			if (AppStudioGATracker.isGAEnabled())
			{
				AppStudioCore.getInstance().getGATracker().trackZoomImageEvent(mIssue, imagePath, getCurrentPageIndex());
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Could not show image " + assetId, e);
		}
	}

	@Override
	public void geoLocation(AppStudioWebView webView, String geoPoint)
	{
		Log.v(TAG, "Received geolocation request.");
		final Context context = getContext();

		final Intent webIntent = new Intent(context, WebViewActivity.class);
		// Opens a map search in the in-app web view rather than an external maps app.
		webIntent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url", "http://maps.google.co.uk/maps?q="+geoPoint);
		context.startActivity(webIntent);

		if (AppStudioGATracker.isGAEnabled())
		{
			AppStudioCore.getInstance().getGATracker().trackGeoLocationEvent(mIssue, geoPoint, getCurrentPageIndex());
		}
	}

	public void proceedAfterPermission(int requestCode) {
        // The request code must match the one used in takeScreenShot for the screen shot to resume
        // after the grant.
        if (requestCode == SCREEN_SHOT_PERMISSION_REQUEST_CODE) {
        	// screen shot permissions have been granted.
        	takeScreenshotAfterPermissions();
        }
    }


	@Override
	public void localResource(AppStudioWebView webView, String assetId)
	{
		try
		{
			// get the local object.
			final SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
			Context context = getContext();
			String resourcePath = getCurrentPage().resolveRelativePath(assetId, context, db);
	        
			// check for extension based on string name and extract it from this.
			int extIndex = resourcePath.lastIndexOf(".");
			// The extension is whatever follows the last dot in the resolved path. "doc/a.pdf"
			// gives "pdf", while "doc/a." and a path with no dot give "", which matches neither
			// html nor a mime type.
			String extension = (extIndex != -1 && extIndex != resourcePath.length()-1) ? resourcePath.substring(extIndex + 1) : "";
			
			// special handling for HTML resources.
			if ("html".equalsIgnoreCase(extension))
			{
				File htmlFile = new File(resourcePath);
				if (htmlFile.exists())
				{
					// convert to a external form file path.
					String fileURI = htmlFile.toURI().toURL().toExternalForm();
					// launch an web view activity with a file URI.
					Intent webIntent = new Intent(getContext(), WebViewActivity.class);
					webIntent.putExtra("com.bririlin.appstudio.activities.WebViewActivity.url", fileURI);
					context.startActivity(webIntent);
				}
				else
				{
					Toast.makeText(context, R.string.error_local_resource_not_found, Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				final File targetFile = new File(resourcePath);
				// The authority is the package name plus ".provider", so it has to match the
				// FileProvider declared for the app. A path outside the provider's roots throws,
				// and the outer catch only logs it.
				final Uri fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", targetFile);
		    	// The extension is derived again from the content URI because the mime lookup
		    	// works from the extension, not from the file.
		    	final String extensionString = android.webkit.MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
		    	final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extensionString);
		    	final Intent resourceIntent = new Intent(android.content.Intent.ACTION_VIEW);

		    	try
		    	{
					// Any failure in this block, including a null mime type for an unknown
					// extension, shows the no-app toast instead of being logged.
					if (mimeType.contains("video/")) {
						startVideoPlayActivity(fileUri);
					} else {
						resourceIntent.setDataAndType(fileUri, mimeType);
						resourceIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Lets the receiving app read the content URI without having storage
						// access itself.
						resourceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						context.startActivity(resourceIntent);
					}
		    	}
		    	catch (Exception e)
		    	{
		    		Toast.makeText(context, R.string.error_local_resource_no_app_available, Toast.LENGTH_SHORT).show();
		    	}
			}
			// Tracking still runs when no app could open the resource, because the inner catch has
			// already consumed that failure.
			if (AppStudioGATracker.isGAEnabled())
			{
				AppStudioCore.getInstance().getGATracker().trackLocalLinkEvent(mIssue, assetId, getCurrentPageIndex());
			}
		}
		catch (Exception e)
		{
			Log.w(TAG, "Failed to open local resource: " + assetId, e);
		}
	}

	@Override
	public void handleMailTo(String mailToString)
	{
		MailTo mailTo = MailTo.parse(mailToString);

		Intent send = new Intent(Intent.ACTION_SEND);
		// use mail to interface.
		String[] recipients = new String[] { mailTo.getTo() };
		// Expects a mailto: string. Parsing happens before the try, so only failures to start the
		// mail app reach the dialog.
		send.setType("plain/text").putExtra(Intent.EXTRA_EMAIL, recipients).putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject()).putExtra(Intent.EXTRA_TEXT, mailTo.getBody());

		try
		{
			getContext().startActivity(send);
			if (AppStudioGATracker.isGAEnabled())
			{
				AppStudioCore.getInstance().getGATracker().trackEmailOnPageLinkEvent(mIssue, getCurrentPageIndex());
			}
		}
		catch (Throwable t)
		{
			Log.w(TAG, "A problem occurred trying to open the email app.", t);
			showFailedEmailDialog();
		}
	}

	public void showFailedEmailDialog()
	{
		new AlertDialog.Builder(getContext())
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.email_failed_title)
		.setMessage(R.string.email_failed_message)
		.setPositiveButton(R.string.ok, null)
		.show();
	}

	@Override
	public Issue getIssue()
	{
		return mIssue;
	}

	@Override
	public int getPageNumber()
	{
		return getCurrentPageIndex();
	}

	@Override
	public String getPageIdentifier()
	{
		final int pageNumber = getPageNumber();
		// Reads the page at the current index from the adapter; an empty adapter is not handled
		// here.
		return mPagerAdapter.getPage(pageNumber).getIdentifier();
	}
	
	/**
	 * Returns the identifier of the page's first content, or null when the page is null, has no
	 * content, or cannot be loaded.
	 */
	public String getArticleId(Page page)
	{
		String articleId = null;
		if (page == null)
		{
			return articleId;
		}

		SQLiteDatabase db = getDb();

		Content firstContent = page.getFirstContent(db);
		if (firstContent != null)
		{
			try
			{
				firstContent.refreshIfLazy(db);
				articleId = firstContent.getIdentifier();
			}
			catch (DatabaseException | NoSuchFieldException e)
			{
				Log.e(TAG, "getArticleId refresh error " + e);
			}
		}
		return articleId;
	}
	
	public Page getPage(String pageId)
	{
		return Page.pageForIdentifier(getDb(), pageId);
	}
	
	/*
	 * Obtain an article name for the currently viewed page from a given issue.
	 */
	@Override
	public String getArticleId()
	{
		String articleId = null;
		if (mIssue != null)
		{
			// Uses the issue's last viewed page, not the pager's current index.
			String lastViewedPageId = mIssue.getLastViewedPageId();
			if (lastViewedPageId != null)
			{
				Page page = getPage(lastViewedPageId);
				if (page != null)
				{
					articleId = getArticleId(page);
				}
			}
		}
		return articleId;
	}

	@Override
	public void nextPage()
	{
		int currentPageIndex = getCurrentPageIndex();
		// Does nothing when the adapter has no page at the next index; previousPage follows the
		// same rule.
		final Page targetPage = mPagerAdapter.getPage(currentPageIndex+1);
		if (targetPage != null)
		{
			try
			{
				setCurrentPage(targetPage);
			}
			catch (Exception e)
			{
				Log.w(TAG, "Failed to set page.", e);
			}
		}
	}

	@Override
	public void previousPage()
	{
		int currentPageIndex = getCurrentPageIndex();
		final Page targetPage = mPagerAdapter.getPage(currentPageIndex-1);
		if (targetPage != null)
		{
			try
			{
				setCurrentPage(targetPage);
			}
			catch (Exception e)
			{
				Log.w(TAG, "Failed to set page.", e);
			}
		}
	}
	
	// intent keys for pushing an image to be displayed in the slide show.
	private final static String IMAGE_PREFIX_KEY = "slide_show_activity_image_prefix";
	/**
	 * Intent extra keys read by the slide show activity.
	 */
	private final static String GALLERY_JSON_KEY = "slide_show_activity_gallery_json";

	@Override
	public void navigateTo(String jsonString)
	{
		if (jsonString == null || jsonString.length() == 0)
		{
			Log.w(TAG, "Could not process an empty navigateTo link");
		}
		else
		{
			try
			{
				// shared json parsing logic.
				final JSONObject jsonObject = (JSONObject) new JSONTokener(jsonString).nextValue();

				String articleId = null;
				// there is a possible article id - with it we will use an linked article in any case in which one is available.
				if (jsonObject.has("articleId"))
				{
					articleId = jsonObject.getString("articleId");
				}
				
				// The same index has two meanings. Without articleId it is a zero-based pager
				// item; with articleId it is a zero-based page variation.
				int targetIndex = 0;
	            if (jsonObject.has("index"))
	            {
	            	targetIndex = jsonObject.getInt("index");
	            }

	            String holderIssueId = null;
	            if (jsonObject.has("issueId"))
	            {
	            	holderIssueId = jsonObject.getString("issueId");
	            }

	            String linkAnchorId = null;
	            if (jsonObject.has("linkAnchor"))
	            {
	            	linkAnchorId = jsonObject.getString("linkAnchor");
	            }
	            
	            if (articleId == null)
	            {
	            	// index based navigation.
	            	if (targetIndex >= 0 && targetIndex < mPagerAdapter.getCount())
					{
	            		// Index navigation is bounds-checked against the adapter count. For
	            		// example, with 10 pages, indexes 0 to 9 navigate and 10 is only logged.
	            		// It goes through setCurrentPage, which stops the page that is left.
	            		setCurrentPage(mPagerAdapter.getPage(targetIndex));
					}
	            	else
	            	{
	            		Log.w(TAG, "The requested page index was out of scope: "+targetIndex);
	            	}
	            }
	            else
	            {
		            if (holderIssueId != null)
	            	{
		            	// 1 based variation index on the sdk level
	            		// to keep api mirroring.
		            	targetIndex = targetIndex + 1;
	            		// The JSON index is zero-based, but hyperlink takes a 1-based variation,
	            		// so index 0 becomes variation 1. That is the same value the plain
	            		// hyperlink(webView, articleId) call passes.
	            		hyperlink(holderIssueId, articleId, targetIndex, linkAnchorId);
	            	}
	            	else
	            	{
		            	// 1 based variation index on the sdk level
	            		// to keep api mirroring.
		            	targetIndex = targetIndex + 1;
	            		hyperlink(articleId, targetIndex, linkAnchorId);
		            }
	            }
			}
			catch (Throwable e)
			{
				Log.w(TAG, "Could not process navigateTo link - " + jsonString);
			}
		}
	}

	@Override
	public void imageSlideShow(String jsonString)
	{
		if (jsonString != null && jsonString.length() != 0)
		{
			// prepare and launch the slide show activity.
			final Intent slideShowActivity = new Intent(getContext(), SlideShowActivity.class);
			// The prefix is the current page's path resolved for an empty asset id. If it cannot
			// be resolved, the slide show still starts without it.
			try {
				// embed the image prefix to re-resolve image paths correctly (we do the leg work in this activity context).
				final String imagePrefixValue = getCurrentPage().resolveRelativePath("", getContext(), AppStudioCore.getInstance().getReadableDatabase());
				slideShowActivity.putExtra(IMAGE_PREFIX_KEY, imagePrefixValue);
			} catch (DatabaseException |NoSuchFieldException e) {
				Log.e(TAG,"fail to get image prefix " + e);
			}

			// the original java script json string of the gallery parameters.
			slideShowActivity.putExtra(GALLERY_JSON_KEY, jsonString);
			// A null or empty gallery string starts nothing.
			getContext().startActivity(slideShowActivity);
		}
	}


	@Override
	public void backToStorePage()
	{
		if (mParentActivity != null)
		{
			mParentActivity.finishAndStartIssueManagerStandalone();
		}
	}

	/**
	 * Play the camera shot sound when taking a screen shot.
	 */
	public void shootSound()
	{
		final AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		final int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		// No shutter sound when the notification stream is muted.
		if (volume != 0)
		{
			final android.media.MediaPlayer mediaPlayer = android.media.MediaPlayer.create(getContext(), Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
			// create returns null when the system sound cannot be loaded; the shot continues
			// silently.
			if (mediaPlayer != null)
			{
				mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(android.media.MediaPlayer mp) {
						mp.release();
					}
				});
				mediaPlayer.start();
			}
		}
	}

	/**
	 * Shared between the permission request and proceedAfterPermission.
	 */
	private static final int SCREEN_SHOT_PERMISSION_REQUEST_CODE = 12;

	@Override
	public void takeScreenShot()
	{
		String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
		// Without the storage permission the capture waits for the permission result.
		if (QASPermission.hasPermissions(getContext(),permissions))
		{
			takeScreenshotAfterPermissions();
		}
		else
		{
			QASPermission.requestPermissions(getContext(), permissions, SCREEN_SHOT_PERMISSION_REQUEST_CODE);
		}

	}

	public void takeScreenshotAfterPermissions() {
		// default to ogg player.
		shootSound();
		PageEmailShare share = new PageEmailShare(getContext(), mIssue);
		Bitmap bitmap = share.takeScreenShot(this);
		String strFilePath = Utility.getBaseFileDirString(getContext());
		// Always the same file name, so every screen shot replaces the previous file.
		File fileImagePath = new File(strFilePath, getContext().getString(R.string.screen_shot_folder) + ".jpg");
		try (FileOutputStream fos = new FileOutputStream(fileImagePath)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			// The bitmap is also added to the device image gallery, apart from the file written
			// above.
			MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, "Screen", "screen");
		} catch (FileNotFoundException e) {
			Log.w(TAG, "fail to take screen shot "+ e);
		} catch (Exception e) {
			Log.w(TAG, "fail to take screen shot "+ e);
		}
		// Tracked even when saving failed; those errors are only logged.
		if ( AppStudioGATracker.isGAEnabled())
		{
			AppStudioCore.getInstance().getGATracker().trackScreenShotWidgetEvent(mIssue, getCurrentPageIndex());
		}
	}

	@Override
	public void setHardwareAccelerationState(boolean isHardwareAccelerated)
	{
	}

	@Override
	public void startPhoneCall(String thePhoneNumber)
	{
		try
		{
			final Intent phoneCall = new Intent(Intent.ACTION_DIAL);
			phoneCall.setData(Uri.parse(thePhoneNumber));
			getContext().startActivity(phoneCall);
		}
		catch (Throwable t)
		{
			Log.w(TAG, "Could not start a phone call for: "+thePhoneNumber, t);
		}
	}

	@Override
	public void html5ReplacementVideo(String videoUrl) {
	}

	@Override
	public void handleShoppingList(String shoppingListData) {
	}

	@Override
	public void handleTags(String tagsObj) {
	}

	@Override
	public void popupWidget(String analytics)
	{
		if ( AppStudioGATracker.isGAEnabled())
		{
			AppStudioCore.getInstance().getGATracker().trackPopupWidgetEvent(mIssue, analytics, getCurrentPageIndex());
		}
	}

	@Override
	public void hotSpotWidget(String analytics)
	{
		if ( AppStudioGATracker.isGAEnabled())
		{
			AppStudioCore.getInstance().getGATracker().trackHotSpotWidgetEvent(mIssue, analytics, getCurrentPageIndex());
		}
	}

	@Override
	public void flipWidget(String analytics)
	{
		if ( AppStudioGATracker.isGAEnabled())
		{
			AppStudioCore.getInstance().getGATracker().trackFlipWidgetEvent(mIssue, analytics, getCurrentPageIndex());
		}
	}

	@Override
	public void reportingWidget(String js, String basePath) {
		if (AppStudioGATracker.isGAEnabled()) {
			// Reads the widget title and type from the first two comma-separated fields of the raw
			// JSON text, without parsing it. This assumes both are quoted string values with no
			// space after the colon and no comma inside them.
			String stringJson[] = js.split(",");
			// Takes the text between the first colon plus two characters and the last character of
			// each field. For a field `{"a":"Intro"` the colon sits before `"Intro"`, so +2 skips
			// `:"`, and length-1 drops the closing quote, giving Intro.
			String widgetTitle = stringJson[0].substring(stringJson[0].indexOf(":") + 2, stringJson[0].length() - 1);
			String widgetType = stringJson[1].substring(stringJson[1].indexOf(":") + 2, stringJson[1].length() - 1);
			// Slideshow and any Flip widget are reported here by title and type. Every other
			// widget type falls through to full JSON parsing below.
			if (widgetType.equals("Slideshow") || widgetType.contains("Flip")) {
				AppStudioCore.getInstance().getGATracker().trackReportingWidgetEvent(mIssue, widgetType, widgetTitle, getCurrentPageIndex());
			} else {
				try {
					JSONObject json = (JSONObject) new JSONTokener(js).nextValue();
					String type = null;

					// read widget type.
					if (json.has("widget")) {
						type = json.getString("widget");
					}

					if (type != null) {
						if (type.equals("html5video")) {
							String path, action;
							path = null;
							action = "play";
							if (json.has("path")) {
								path = json.getString("path");
							}
							if (json.has("action")) {
								action = json.getString("action");
							}
							// A path that does not start with http is treated as relative to
							// basePath and turned into a file URL.
							if (path != null && !path.startsWith("http"))
								path = "file://" + basePath + File.separator + path;

							// Only a play action resets the start time. Every report, play or not,
							// sends the elapsed time since the last play, so a play report itself
							// sends about 0 ms.
							if (action.equals("play")) {
								mHtml5VideoStartTime = System.currentTimeMillis();
							}

							mIssue.refreshIfLazy(getDb());
							// The pager's own issue, so the TOC activity's pager reports too.
							AppStudioCore.getInstance().getGATracker().trackPlayVideoEvent(mIssue, path, getPageIdentifier(), getCurrentPageIndex(), (int) (System.currentTimeMillis() - mHtml5VideoStartTime));
						}
					}
				} catch (Exception e) {
					// Unlike the other widget handlers, a parse failure here is rethrown to the
					// caller instead of being logged.
					throw new RuntimeException("Failed to parse Video configuration.", e);
				}
			}
		}
	}

	@Override
	public void handInlineVideo(String videoId)
	{
		try
		{
			String videoPath = videoId;
			// Ids that are neither absolute paths nor http URLs are resolved against the current
			// page.
			if( !videoId.startsWith("/") && !videoId.startsWith("http")) {
				// may need to provide relative path form the mobile devices.
				// for item in html5 style - we would have relative video path.
				SQLiteDatabase db = AppStudioCore.getInstance().getReadableDatabase();
				videoPath = getCurrentPage().resolveRelativePath(videoPath, getContext(), db);
			}
			// Local files are wrapped in a content URI so the external player can read them;
			// remote URLs are used as they are.
			if (videoPath.startsWith("/"))
			{
				final File targetFile = new File(videoPath);
				final Uri fileUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", targetFile);
				startVideoPlayActivity(fileUri);
			}
			else
			{
				startVideoPlayActivity(Uri.parse(videoPath));
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to start video activity.", e);
		}
	}

	/*
	 * Start a native Video player with a prespecified movie Uri.
	 */
	public void startVideoPlayActivity(Uri uri)
	{
		// getContext must be an Activity for the result request (VIDEO_REQUEST) to be made.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "video/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		((Activity)getContext()).startActivityForResult(intent, PageViewActivity.VIDEO_REQUEST);

		// remember the playback start time and the video url.
		mVideoStartTime = System.currentTimeMillis();
		// Start time and URL are kept for getVideoStartTime and getWebVideoUrl.
		mWebVideoUrl = uri.toString();
	}


	public String getWebVideoUrl()
	{
		return mWebVideoUrl;
	}


	public long getVideoStartTime(){return mVideoStartTime;}

	@Override
	public void handleWebLink(String url)
	{
		// When offline nothing is opened, not even videos; only the dialog is shown.
		if(!AppStudioCore.getInstance().isConnected()){
			showOfflineNotification();
			return;
		}
		// Any URL containing .mp4 goes to the native player and is not tracked as an external
		// link.
		if(url.contains(".mp4")){
			startVideoPlayActivity(Uri.parse(url));
		}else {
			Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			getContext().startActivity(urlIntent);
			if (AppStudioGATracker.isGAEnabled()) {
				AppStudioCore.getInstance().getGATracker().trackExternalWebLinkEvent(mIssue, url, getCurrentPageIndex());
			}
		}
	}

	public void showOfflineNotification(){
		new AlertDialog.Builder(getContext()).setMessage(R.string.no_network_details).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		}).show();
	}
}
