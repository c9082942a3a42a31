package com.bririlin.appstudio.view;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.db.Font;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;
import com.bririlin.appstudio.util.QASUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppStudioViewPagerAdapter extends PagerAdapter {
	private static final String TAG = "AppStudioViewPagerAdapter";
	private int mIndex = -1;
	private AppStudioViewPager mPager;
	private Issue mIssue;
	private Page[] mPages;
	private Page[] mOldPages;
	private SQLiteDatabase mDb;
	private long[] mPageIds;
	private ViewGroup mCurrentContainer;
	private PhoneViewPageFactory mPageViewFactory;
	private boolean mJumpingToPage = false;
	private int mTargetItem = -1;
	private HashMap<String, Page> mPageMap;
	private List<HistoryRequest> historyRequests = new ArrayList<HistoryRequest>();
	private int mAppropriateFontSize = 0;
	private HashMap<String, ViewGroup> mResponsivePagesView;
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_THRESHOLD_VELOCITY = 400;
	private static final int SCROLL_MIN_DISTANCE = 50;

	private static class HistoryRequest {
		public int pageIndex;
		public boolean pushHistory;
		public boolean invokedByHistory;
	}

	public AppStudioViewPagerAdapter(AppStudioViewPager owner, Issue issue,
			SQLiteDatabase db, boolean isSinglePageMode) {
		mDb = db;
		mPager = owner;
		mIssue = issue;
		mPageMap = new HashMap<String, Page>();
		initializePagerListener();
		PageOrientation orientation = QASUtility.getPageSupportedOrientation(
				mPager, issue);
		initializePageViewFactory(owner, orientation);
		List<Page> filteredPages = null;
		try {
			filteredPages = currentIssuePageList(db, orientation,
					isSinglePageMode);
			// In single-page mode only the first filtered page is kept. If there is none, the
			// pages are empty.
			if (isSinglePageMode) {
				if (filteredPages.size() == 0) {
					reinitializePages();
				} else {
					mPages = new Page[1];
					mPageIds = new long[1];
					Page page = filteredPages.get(0);
					mPages[0] = page;
					mPageIds[0] = page.getId();
					mPageMap.put(page.getIdentifier(), page);
				}
			} else {
				mPages = new Page[filteredPages.size()];
				mPageIds = new long[filteredPages.size()];
				for (int i = 0; i < filteredPages.size(); i++) {
					Page p = filteredPages.get(i);
					// The result is unused. If a page's first content cannot be read, the
					// exception lands in the catch below and the whole issue falls back to no
					// pages.
					p.getFirstContent(db).getContentType();
					mPages[i] = p;
					mPageIds[i] = p.getId();
					if (i < (filteredPages.size() - 1)) {
						p.setNext(filteredPages.get(i + 1));
					}
					mPageMap.put(p.getIdentifier(), p);
				}
				AppStudioCore.getInstance().setCurrentPageSet(mPages);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to get the issue data.", ex);
			// use empty array
			reinitializePages();
		}
	}

	/**
	 * Populates cursor from the issue
	 * 
	 * @param db
	 *            Database
	 * @return Pages in issue
	 */
	public List<Page> currentIssuePageList(SQLiteDatabase db,
			PageOrientation pageOrientation,
			boolean isSinglePageMode) {
		Cursor cursor;

		// If there are multiple fonts, save the app appropriate font size
		List<Integer> fonts = Font.fontSizeForIssue(db,
				mIssue.getIdentifier());
		// With more than one font size, only pages for the chosen size are queried. That size is
		// kept for the variation lookups in setCurrentPageByIdentifier and updatePagerAdapter.
		if (fonts.size() > 1) {
			mAppropriateFontSize = Font.appropriateSizeForIssue(fonts,
					mIssue.getIdentifier());
			cursor = Page.pagesForIssue(mDb, mIssue, pageOrientation,
					mAppropriateFontSize);
		} else {
			cursor = Page.pagesForIssue(mDb, mIssue, pageOrientation);
		}

		List<Page> filteredPages = AppStudioCore.getInstance()
				.filterIssuePages(cursor, 0,
						cursor.getCount(), isSinglePageMode);

		// Reverse the page order if the issue direction is rtl
		if (Constants.RIGHT_TO_LEFT
				.equals(mIssue.getDirection()))
			Collections.reverse(filteredPages);
		return filteredPages;
	}

	/**
	 * Updates the pager with the current page orientation
	 * 
	 * @param pager
	 *            viewpager
	 * @param db
	 *            Database
	 * @return pageIndex Page(index of array currently displayed)
	 */
	public int updatePagerAdapter(AppStudioViewPager pager, SQLiteDatabase db,
			boolean isSinglePageMode) {
		int pageIndex = 0;
		// Do nothing if the pager is not yet initialized
		if (mIndex == -1)
			return 0;

		PageOrientation orientationMode = QASUtility
				.getPageSupportedOrientation(pager, pager.getIssue());

		initializePageViewFactory(pager, orientationMode);
		List<Page> filteredPages = null;

		Page lastItem;
		mOldPages = mPages;
		mPageMap.clear();

		if (null == mResponsivePagesView)
			mResponsivePagesView = new HashMap<String, ViewGroup>();
		else
			mResponsivePagesView.clear();

		try {
			Page pageVariation;
			if (orientationMode == PageOrientation.LANDSCAPE) {
				pageVariation = mPages[mIndex].getPageForVariation(db,
						PageOrientation.LANDSCAPE, mAppropriateFontSize);
			} else {
				pageVariation = mPages[mIndex].getPageForVariation(db,
						PageOrientation.PORTRAIT, mAppropriateFontSize);
			}

			if (pageVariation != null)
				lastItem = pageVariation;
			else
				lastItem = mPages[mIndex];

			String pageIdentifier = lastItem.getIdentifier();

			filteredPages = currentIssuePageList(db, orientationMode,
					isSinglePageMode);

			// Responsive pages keep their existing Page objects and views across an orientation
			// change. The n-th responsive page of the new list is paired by order with the n-th
			// responsive page of the old set.
			Page[] tempResponsivePages = new Page[filteredPages.size()];
			int responsiveCount = 0;
			for (int j = 0; j < mPages.length; j++) {
				if (mPages[j].isResponsive()) {
					// Views of responsive pages are found by their identifier tag and stashed, so
					// instantiateItem can reattach them instead of loading them again.
					ViewGroup responsivePageToSkip = (ViewGroup) pager
							.findViewWithTag(mPages[j].getIdentifier());
					if (responsivePageToSkip != null) {
						mResponsivePagesView.put(mPages[j].getIdentifier(),
								responsivePageToSkip);
					}

					tempResponsivePages[responsiveCount++] = mPages[j];
				}
			}

			if (isSinglePageMode) {
				if (filteredPages.size() > 0) {
					mPages = new Page[1];
					mPageIds = new long[1];
					Page page = filteredPages.get(0);
					boolean isResponsive = page.isResponsive();
					mPages[0] = isResponsive ? tempResponsivePages[0] : page;
					mPageIds[0] = isResponsive ? tempResponsivePages[0].getId()
							: page.getId();
					mPageMap.put(page.getIdentifier(), page);
				}
			} else {
				mPages = new Page[filteredPages.size()];
				mPageIds = new long[filteredPages.size()];
				int responsiveIndex = 0;
				for (int i = 0; i < filteredPages.size(); i++) {
					Page p = filteredPages.get(i);
					boolean isResponsive = p.isResponsive();

					mPages[i] = isResponsive ? tempResponsivePages[responsiveIndex] : p;
					mPageIds[i] = isResponsive ? tempResponsivePages[responsiveIndex].getId()
							: p.getId();

					Page pageToStore = isResponsive ? tempResponsivePages[responsiveIndex]
							: p;
					// When the next page is responsive, its slot in tempResponsivePages is
					// responsiveIndex + 1 if this page is itself responsive (responsiveIndex is not
					// yet incremented), otherwise responsiveIndex. For example, with [A responsive,
					// B responsive], A at responsiveIndex 0 links to temp[1].
					if (i < (filteredPages.size() - 1)) {
						if (filteredPages.get(i + 1).isResponsive())
							pageToStore
									.setNext(isResponsive ? tempResponsivePages[responsiveIndex + 1]
											: tempResponsivePages[responsiveIndex]);
						else
							pageToStore.setNext(filteredPages.get(i + 1));
					}

					// pageIndex becomes the new index of the page (or its orientation variation)
					// that was current, and stays 0 if it is not found.
					if (pageIdentifier.equalsIgnoreCase(p.getIdentifier()))
						pageIndex = i;

					mPageMap.put(pageToStore.getIdentifier(), pageToStore);
					if (isResponsive)
						responsiveIndex++;
				}
				AppStudioCore.getInstance().setCurrentPageSet(mPages);
			}
		} catch (Exception ex) {
			Log.e(TAG, "Failed to get the issue data.", ex);
			// use empty array
			reinitializePages();
			return pageIndex;
		}
		// Resetting mIndex makes the next setPrimaryItem treat the returned position as new and
		// run finishUpdate again. Until then, a further call here returns 0 straight away.
		mIndex = -1;
		return pageIndex;
	}

	/**
	 * Fallback after a load failure: empty arrays and map, and the empty set is also published to
	 * AppStudioCore.
	 */
	private void reinitializePages() {
		mPages = new Page[] {};
		mPageIds = new long[] {};

		mPageMap = new HashMap<String, Page>();
		AppStudioCore.getInstance().setCurrentPageSet(mPages);
	}

	@Override
	public int getItemPosition(Object object) {
		Page pageForIdentifier = mPageMap.get(object);
		if (pageForIdentifier == null)
			return PagerAdapter.POSITION_NONE;

		int newPosition = -1;
		for (int j = 0; j < mPages.length; j++) {
			// Identifiers are compared by reference, so this matches only the same String instance
			// that is stored on the page.
			if (mPages[j].getIdentifier() == object) {
				newPosition = j;
				break;
			}
		}

		int oldPosition = -1;
		for (int k = 0; k < mOldPages.length; k++) {
			if (mOldPages[k].getIdentifier() == object) {
				oldPosition = k;
				break;
			}
		}

		if (oldPosition != newPosition) {
			return PagerAdapter.POSITION_NONE;
		}

		return PagerAdapter.POSITION_UNCHANGED;
	}

	/**
	 * Initializes phone/tablet page factory
	 * 
	 * @param pager
	 * @param orientationMode
	 */
	public void initializePageViewFactory(AppStudioViewPager pager,
			PageOrientation orientationMode) {
		if (AppStudioCore.getInstance().isSmartPhone())
			mPageViewFactory = new PhoneViewPageFactory(mPager, orientationMode);
		else
			mPageViewFactory = new TabletViewPageFactory(mPager,
					orientationMode, isPageMarginEnabled(orientationMode));

		mPageViewFactory.initializeFactory(pager.getContext());

		// Configure viewpager with desired page margin and scroll direction
		mPageViewFactory.configureViewPager();
	}

	/**
	 * Identifies whether the page margin is enabled or not.
	 * 
	 * @param orientationMode
	 * @return if the page margin is enabled or not.
	 */
	public boolean isPageMarginEnabled(PageOrientation orientationMode) {
		// Margins apply only outside portrait, on tablets that are not small, and when the issue
		// has no Android content for that orientation.
		return PageOrientation.PORTRAIT != orientationMode
				&& !AppStudioCore.getInstance().isSmallTablet()
				&& !Page.isAndroidContent(mDb, mIssue,
						orientationMode);
	}

	/**
	 * Overrides the pageWidth for placement of neighbouring pages
	 * 
	 * @param position
	 *            Page position
	 * @return Page width
	 */
	@Override
	public float getPageWidth(int position) {
		return mPageViewFactory.getPageWidth(position, mPages.length);
	}

	/**
	 * Registers the page change listener on the pager
	 */
	private void initializePagerListener() {
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Skipped when setCurrentPage already stopped the elements for a jump.
				if (!mJumpingToPage) {
					stopInteractiveElements();
				}
				mJumpingToPage = false;

				mPager.onPageSelected(mIndex, position);
			}
		});
	}

	public int getCurrentPageIndex() {
		return mIndex;
	}

	public Page getCurrentPage() {
		// Before any page became primary, the first page is reported.
		return getPage(mIndex == -1 ? 0 : mIndex);
	}

	public Page getPage(int position) {
		Page p = null;
		if (mPages.length > 0 && position >= 0 && position < mPages.length) {
			p = mPages[position];
		}
		return p;
	}

	public void setCurrentPageByIdentifier(String ident, boolean pushHistory,
			boolean invokedByHistory) throws Exception {
		Page page = mPageMap.get(ident);
		if (page == null) {
			/**
			 * The page based on identifier is not rendered if it is responsive
			 * content.For fetching those pages, we apply a alternative logic.
			 */
			PageOrientation orientationMode = PageOrientation
					.getPageOrientation(mPager);
			Page identifiedPage = Page.pageForIdentifier(mDb, ident);
			page = identifiedPage == null ? null : identifiedPage.getPageForVariation(mDb, orientationMode,
					mAppropriateFontSize);
			// If the variation lookup handed back the same responsive page, the other
			// orientation's variation is tried instead.
			if (page != null && page.isResponsive() && page.getIdentifier().equals(ident)) {
				PageOrientation destinationOrientation = orientationMode == PageOrientation.PORTRAIT ? PageOrientation.LANDSCAPE
						: PageOrientation.PORTRAIT;
				page = page.getPageForVariation(mDb, destinationOrientation,
						mAppropriateFontSize);
			}
		}
		setCurrentPage(page, pushHistory, invokedByHistory);
	}

	public void setCurrentPage(Page page, boolean pushHistory,
			boolean invokedByHistory) throws Exception {
		if (page == null) {
			Log.w(TAG, "Cannot set pager to a null page.");
			return;
		}

		// Disable all interactivity when jumping to the incoming page
		stopInteractiveElements();

		page.refreshIfLazy(mDb);
		long id = page.getId();
		int count = mPageIds.length;
		int destinationIndex = -1;
		// destinationIndex stays -1 when the page id is not in mPageIds.
		for (int i = 0; i < count && destinationIndex == -1; i++) {
			if (mPageIds[i] == id) {
				destinationIndex = i;
			}
		}

		// The pager reports no selection for the item it already shows, and nothing else would
		// clear the flag before the next swipe.
		mJumpingToPage = mPager.getCurrentItem() != destinationIndex;

		// Already the current page: the elements start again here, and no request is queued.
		if (mIndex != -1 && destinationIndex == mIndex) {
			startInteractiveElements();
			return;
		}

		// Queued until setPrimaryItem reaches this index; requests for other indices stay in the
		// list.
		HistoryRequest req = new HistoryRequest();
		req.pageIndex = destinationIndex;
		req.pushHistory = pushHistory;
		req.invokedByHistory = invokedByHistory;
		historyRequests.add(req);

		// Only a move to an adjacent page (distance of at most 1) from a known index is animated;
		// longer jumps are instant.
		if (mIndex == -1 || destinationIndex - mIndex > 1
				|| destinationIndex - mIndex < -1) {
			mPager.setCurrentItem(destinationIndex, false);
		} else {
			mPager.setCurrentItem(destinationIndex, true);
		}
	}

	public AppStudioWebView currentWebView() {
		AppStudioWebView view = null;
		if (mCurrentContainer != null) {
			String identifier = identifierForIndex(mIndex);
			if (identifier != null) {
				AppStudioWebViewPage vpage = (AppStudioWebViewPage) mCurrentContainer
						.findViewWithTag(identifier);
				if (vpage != null) {
					view = vpage.getWebView();
				}
			}
		}
		return view;
	}

	private String identifierForIndex(int index) {
		String identifier = null;
		// Out-of-range indices give null.
		if (mPages.length > 0 && index >= 0 && index < mPages.length) {
			identifier = mPages[index].identifier;
		}
		return identifier;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mPages != null) {
			count = mPages.length;
		}
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		Object tag = view.getTag();
		return o != null && o.equals(tag);
	}

	public void stopInteractiveElements() {
		AppStudioWebView webView = currentWebView();
		if (webView != null) {
			webView.finishInteractiveElements();
		}
	}

	public void startInteractiveElements() {
		AppStudioWebView webView = currentWebView();
		if (webView != null) {
			webView.scheduleInteractiveElements();
		} else {
			Log.i(TAG, "no current WebView so cannot start interactive elements");
		}
	}

	public void noteTargetItem(int item) {
		mTargetItem = item;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		int loadDelay = 1;
		Context ctxt = container.getContext();
		final Page page = mPages[position];

		// First time through, the destination page is the current page. After
		// that, we look to see if a target item has been set, indicating a
		// non-adjacent page jump. If so, we introduce a delay that is
		// proportional to the distance we are jumping so that when animated
		// scrolling isn't used, the operation still looks reasonable.
		if (mTargetItem != -1) {
			// Load delay grows with jump distance: target 7 and position 4 give 300 ms. Otherwise
			// it is 1 ms.
			int diff = Math.abs(mTargetItem - position);
			if (diff != 0) {
				loadDelay = diff * 100;
			}
		}

		final String ident = identifierForIndex(position);
		ViewGroup responsiveView = null;
		if ((page.isResponsive() && (null != mResponsivePagesView))
				&& (mResponsivePagesView.size() > 0))
			responsiveView = mResponsivePagesView.get(ident);

		// A stashed responsive view is reused once and then dropped from the cache.
		if (responsiveView != null) {
			container.addView(responsiveView);
			mResponsivePagesView.remove(ident);
		} else {
			AppStudioWebViewPage webViewPage = mPageViewFactory
					.instantiateWebViewPage(ctxt, container, ident, mPager,
							position, mPages.length, page.isResponsive());
			final AppStudioWebView webView = webViewPage.getWebView();

			// A ratio of -1 means the scale is not known yet, so loading waits for the scale
			// callback.
			if (webView.getDevicePixelRatio() == -1) {
				final int finalLoadDelay = loadDelay;
				webView.setWebViewScaleListener(new AppStudioWebView.WebViewScaleListener() {
					@Override
					public void scaleDetermined(float scale) {
						doLoadPageDelayed(page, webView, finalLoadDelay);
					}
				});
			} else {
				doLoadPageDelayed(page, webView, loadDelay);
			}

			final ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(
			        container.getContext(), new ScaleListener());
			final GestureDetector tapGestureDetector = new GestureDetector(
					container.getContext(), new TapGestureListener());
			webView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					/**
					 * When one point come across on the screen, simple tap
					 * should be detected / Pinch (two point)detecting the scale
					 * value ,then scrubber bar should be enabled.
					 */
						if (Constants.ENABLE_SCRUBBER
								&& !AppStudioCore.getInstance().isSmartPhone())
							scaleGestureDetector.onTouchEvent(motionEvent);
						tapGestureDetector.onTouchEvent(motionEvent);
					// Returning false leaves the event to the WebView and pager as well.
					return false;
				}
			});
		}
		// The identifier is the key object; isViewFromObject and destroyItem match it against the
		// view tag.
		return ident;
	}

	private void doLoadPageDelayed(final Page page,
			final AppStudioWebView webView, int delay) {
		mPager.postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					webView.loadPage(page, mIssue, mDb);
				} catch (Exception e) {
					Log.w(TAG, "Failed to load a page web view", e);
				}
			}
		}, delay);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ViewGroup vpage = (ViewGroup) container.findViewWithTag(object);
		ViewGroup parent = (ViewGroup) vpage.getParent();
		// Only detached when it still has a parent.
		if(null != parent)
		parent.removeView(vpage);
	}

	private class TapGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

			AppStudioWebView webView = currentWebView();
			if (webView != null && webView.isCustomVideoView()) {
				mPager.hideActionBar();
			} else {
				mPager.handleSimpleTap();
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			if (currentWebView() != null && currentWebView().isPaged()) {
				try {
					// Swipes count only past 100 px vertically and 400 px/s vertical speed.
					if ((e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
						// Upward swipe
						currentWebView().loadUrl(
								"javascript:PageStackHelper.animateToScroll(true)");
						return true;
					} else if ((e2.getY() - e1.getY()) > SWIPE_MIN_DISTANCE
							&& Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
						// Downward swipe
						currentWebView().loadUrl(
								"javascript:PageStackHelper.animateToScroll(false)");
						return true;
					}
				} catch (Exception e) {
					Log.w(TAG, "Attempted to scroll to section in page stack "
							+ e.toString());
				}
				// Elements may handle their own scroll transitions
				return false;
			} else {
				return false;
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (mPager.isTocActivity()) {
				// In the TOC activity a downward drag over 50 px shows the action bar and an
				// upward one hides it. Elsewhere any scroll hides it.
				if ((e2.getY() - e1.getY()) > SCROLL_MIN_DISTANCE) {
					mPager.showActionBar();
				} else if ((e1.getY() - e2.getY()) > SCROLL_MIN_DISTANCE) {
					mPager.hideActionBar();
				}
			} else {
				mPager.hideActionBar();
			}
			return false;
		}
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		if (position >= 0 && position < mPages.length) {
			// Work runs only when the primary index changes; repeated calls for the same position
			// do nothing.
			if (mIndex != position) {
				mTargetItem = -1;
				mIndex = position;
				mCurrentContainer = container;
				HistoryRequest request = null;
				int pos = -1;
				for (int i = 0; i < historyRequests.size() && request == null; i++) {
					HistoryRequest hReq = historyRequests.get(i);
					if (hReq.pageIndex == mIndex) {
						request = hReq;
						pos = i;
					}
				}

				// Without a queued request (a plain swipe), the move is pushed to history and not
				// treated as a history navigation.
				boolean invokedByHistory = false;
				boolean pushHistory = true;

				if (request != null) {
					historyRequests.remove(pos);
					invokedByHistory = request.invokedByHistory;
					pushHistory = request.pushHistory;
				}

				mPager.finishUpdate(mPages[mIndex], mIndex, invokedByHistory,
						pushHistory);

				startInteractiveElements();
			}
		} else {
			Log.w(TAG,
					"Attempted to set pager position to " + position
							+ " but the size is " + mPages.length);
		}
	}

	private class ScaleListener extends
	        ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is clamped to 0.1–5. Any pinch-in opens the scrubber, but only when the
			// context is a PageViewActivity.
			float scaleFactor = Math.max(0.1f,
			        Math.min(detector.getScaleFactor(), 5.0f));
			if (scaleFactor < 1.0f) {
				if (mPager.getContext() instanceof PageViewActivity)
					((PageViewActivity)mPager.getContext()).openScrubberView();
			}
			return true;
		}
	}
}
