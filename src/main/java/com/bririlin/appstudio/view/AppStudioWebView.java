/*
 * Hosts one magazine page in an Android WebView: loadPage reads the page's HTML file from disk,
 * injects helper styles and scripts before the closing body tag, loads it with the page's folder
 * as base URL, then overlays native widgets described by a JSON block in the page. Page scripts
 * talk back through the JavascriptHandler bridge, whose notifications are handed to a main-looper
 * Handler and dispatched by URL-like prefix to an AppStudioWebViewDelegate. The loaded flag set by
 * the WebViewClient gates the methods that run page scripts; each of them polls every 100 ms until
 * the page has finished. A WebChromeClient reads the device pixel ratio from a console message
 * once, then hands it to a scale listener and installs a client that shows full-screen video.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.mobileiq.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.PageViewActivity;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.Page;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Most calls that drive the page (scheduleInteractiveElements, highlightSearchTerm, handleAnchor,
 * determineHardwareAccelerationState) call page functions through javascript: URLs. They rely on
 * the scripts injected by loadDataWithAndroidScriptExtensions and on the page's own scripts.
 */
public class AppStudioWebView extends WebView implements AppStudioWebViewPage {
	private static final String TAG = AppStudioWebView.class.getSimpleName();

	/**
	 * Text markers that enclose a JSON array of native widget definitions inside the page source;
	 * parseWidgetString extracts what lies between them.
	 */
	private static final String WIDGET_START_MARKER = "MAGIQ_WIDGETS_START";
	private static final String WIDGET_END_MARKER = "MAGIQ_WIDGETS_END";
	
	/**
	 * Full-screen video state: set in onShowCustomView and cleared in onHideCustomView;
	 * isCustomVideoView reports whether it is showing.
	 */
	private FrameLayout mCustomVideoView;
	private ViewGroup mVideoViewLayout;
	private WebChromeClient.CustomViewCallback mVideoViewCallback;
	/**
	 * Spinner view inflated in the full constructor; doLoadPage adds it and onPageFinished removes
	 * it.
	 */
	private ViewGroup progressOverlay;
	
	/**
	 * Registered under the name "javascriptHandler", so page scripts reach it as
	 * window.javascriptHandler.
	 */
	private JavascriptHandler javascriptHandler = new JavascriptHandler();
	/**
	 * Every widget or video view that must hear appear and disappear events; cleared on each page
	 * load.
	 */
	private List<InteractiveView> interactiveViews = new ArrayList<InteractiveView>();
	/**
	 * Both maps are keyed by the same video id and filled together in handleHtml5Video, so
	 * playVideo can find a view and its container as a pair.
	 */
	private HashMap<String, HTML5ReplacementVideoView> html5Videos = new HashMap<String, HTML5ReplacementVideoView>();
	private HashMap<String, HTML5ReplacementVideoViewContainer> html5VideoContainer = new HashMap<String, HTML5ReplacementVideoViewContainer>();
	/**
	 * Absolute path of the folder that holds the current page file; widgets and videos resolve
	 * their media against it.
	 */
	private String pagePath;
	private AppStudioWebViewDelegate delegate;
	private String searchTerm;
	/**
	 * Updated from page script through notifyAppCanScroll; true until the page reports otherwise.
	 */
	private boolean mAppCanScroll = true;
	private Page mPage;
	/**
	 * -1 means the ratio is not yet known; the constructor and onAttachedToWindow both check for
	 * this value before asking the page for it.
	 */
	private float mDevicePixelRatio = -1f;
	private WebViewScaleListener scaleListener;
	/**
	 * Set false in onPageStarted and true in onPageFinished; the polling methods wait on it.
	 */
	private boolean isLoaded;
	/**
	 * Computed by setPageStacking before the page HTML is built, because
	 * loadDataWithAndroidScriptExtensions reads it to decide whether to add the page stack script.
	 */
	private boolean isPaged;
	
	public boolean isLoaded() {
		return isLoaded;
	}

	public boolean isPaged() {
		return isPaged;
	}

	public AppStudioWebView(Context context) {
		this(context, false);
	}

	/**
	 * Needs loadPage to have run first, since mPage is only set there.
	 */
	public Integer getOriginalPageWidth() {
	    return mPage.getWidth();
	}
	
	/**
	 * Passing true for noDevicePixelRatio skips the console-based ratio detection, so no scale
	 * listener will ever be notified by this instance.
	 */
	public AppStudioWebView(Context context, boolean noDevicePixelRatio) {
		super(context);
		
		WebSettings webSettings = getSettings();
		
		// Fixes text zoom at 100 percent so the system font-size setting does not reflow the
		// designed page layout.
		webSettings.setTextZoom(100);
		webSettings.setDomStorageEnabled(true);
		
		// Exposes the bridge object to page script; only its @JavascriptInterface methods can be
		// called from the page.
		addJavascriptInterface(javascriptHandler, "javascriptHandler");
		
		setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		// Routes navigation: mailto goes to the delegate, local and relative links stay in the
		// WebView, and other schemes open an outside app when the network is up.
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hides the spinner once the WebView reports the page is finished, and opens the
				// gate for the polling methods.
				removeView(progressOverlay);
				isLoaded = true;
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, final String url) {
				// Every resource request goes through the core singleton, which can return a
				// replacement response; returning null lets the WebView load it normally.
				return AppStudioCore.getInstance().interceptWebResourceRequest(url);
			}
			
			@Override 
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				isLoaded = false;
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {				
				// A null URL is consumed so the WebView does nothing with it.
				if (url == null)
					return true;
				
				String lowerUrl = url.toLowerCase();
				// The scheme test runs on a lowercased copy, so "MAILTO:" also matches, while the
				// original URL is still passed to the delegate.
				if (lowerUrl.startsWith("mailto:")) {
					delegate.handleMailTo(url);
					return true;
					
				} else if (lowerUrl.startsWith("file:") || !lowerUrl.contains("://")) {
					// Returning false lets the WebView load the link itself; this branch covers
					// file: URLs and any URL without "://", such as a relative link "page2.html".
					return false;
						
				} else if (!AppStudioCore.getInstance().isConnected()) {
					((Activity) getContext()).runOnUiThread(new Runnable() {
						public void run() {
							if (((Activity)getContext()).isFinishing() == false) {
								showOfflineNotification();
							}
						}
					});
					// The link is swallowed while offline; the dialog is skipped if the activity
					// is finishing, since showing a dialog on a finishing activity can fail.
					return true;
					
				} else {
					// Online non-local links are sent out as a browsable VIEW intent instead of
					// loading inside the page.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					// Tags the intent with this app's package so a browser can reuse one window
					// for links from this app.
					i.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
					// If no app can handle the intent, returning false falls back to loading the
					// URL inside this WebView.
					try {
						getContext().startActivity(i);
					} catch (ActivityNotFoundException e) {
						//no browser application installed on the device
						return false;
					}
					
					return true;
				}
			}
		});
				
		// The ratio-reading chrome client is installed only when detection is wanted and the ratio
		// is still -1; otherwise a logging client is used when debug logging is on, or the WebView
		// default is kept.
		if (!noDevicePixelRatio && getDevicePixelRatio() == -1f) {
			setWebChromeClient(new WebChromeClient() {
				@Override
	            public boolean onConsoleMessage(ConsoleMessage m) {
	                String message = m.message();
	                
	                if (getDevicePixelRatio() == -1f) {
	                	if (message.startsWith(RATIO_MESSAGE_PREFIX)) {
	                		// A malformed value leaves the ratio at -1, so a later ratio message
	                		// can still set it.
	                		String pixelRatio = message.substring(RATIO_MESSAGE_PREFIX.length());
	                		try {
		                		setDevicePixelRatio(Float.parseFloat(pixelRatio));
		                		// Once the ratio is known the listener is told and this client is
		                		// replaced, but only if a listener was set; without one this
		                		// client stays and keeps swallowing console output.
		                		notifyAndClearScaleListenerAndWebChromeClient();
	                		} catch (NumberFormatException exception) {
	                			Log.w(TAG, "Failed to parse page width", exception);
	                		}
	                	}
	                } else {
	                    // The ratio may already be set by setDevicePixelRatio, in which case the
	                    // next console message triggers notification.
	                    notifyAndClearScaleListenerAndWebChromeClient();
	                }

	                //return true so that this console will not be logged
	                return true;
	            }
			});
		} else if (Constants.ENABLE_WEBVIEW_DEBUG) {
			// Debug client that writes each console message to the app log with its level and line
			// instead of the default logging.
			setWebChromeClient(new WebChromeClient() {
				@Override
	            public boolean onConsoleMessage(ConsoleMessage m) {
	                Log.d(TAG, m.messageLevel().name() + ":" + m.lineNumber() + ":" + m.message());
	                
	                //return true so that this console will not be logged
	                return true;
	            }
			});
		}
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		// Inflated with attachToRoot false so it can be added and removed on each load without
		// being a permanent child.
		progressOverlay = (ViewGroup)inflater.inflate(R.layout.progress_overlay, this, false);
		
		// Container for full-screen video; it is attached to the activity layout only while a
		// custom view is shown.
		mVideoViewLayout = (ViewGroup)inflater.inflate(R.layout.fullscreen_video_layout, this, false);
	}
	
	/**
	 * XML inflation path that skips all setup of the other constructor: no settings, clients or
	 * bridge are set, and progressOverlay and mVideoViewLayout stay null.
	 */
	public AppStudioWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * The listener field is cleared before the callback runs, so scaleDetermined fires at most
	 * once per set listener even if more console messages arrive.
	 */
	private void notifyAndClearScaleListenerAndWebChromeClient() {
		if (scaleListener != null) {
            WebViewScaleListener listener = scaleListener;
            // The replacement client adds full-screen video support, and it logs console output
            // only when debug is on, so the ratio parsing stops from here on.
            scaleListener = null;
            
            setWebChromeClient(new WebChromeClient() {
                @Override
                public void onShowCustomView(View view, CustomViewCallback callback) {
                    // Only FrameLayout custom views are shown; any other view type is ignored and
                    // its callback is not stored.
                    if (view instanceof FrameLayout) {
                        mCustomVideoView = (FrameLayout) view;
                        mVideoViewCallback = callback;

                        // Assumes the context is an activity whose layout contains
                        // page_view_main_layout and, two lines down, that it is a
                        // PageViewActivity.
                        ViewGroup layout = (ViewGroup) ((Activity)getContext()).findViewById(R.id.page_view_main_layout);
                        layout.addView(mVideoViewLayout);
                        mVideoViewLayout.addView(mCustomVideoView);
                        
                        ((PageViewActivity)getContext()).requestHideActionBarDelayed(500);
                    }
                }
                
                @Override
                public void onHideCustomView() {
                    if (mCustomVideoView == null) { //showCustomView has not been called
                        return;
                    }

                    ViewGroup layout = (ViewGroup) ((Activity)getContext()).findViewById(R.id.page_view_main_layout);                   
                    
                    // Views are removed in the reverse order they were added, video first and then
                    // its holder, so the holder can be reused for the next full-screen request.
                    mVideoViewLayout.removeView(mCustomVideoView);                   
                    layout.removeView(mVideoViewLayout);
                    
                    mCustomVideoView = null;
                    // Tells the WebView the custom view is gone; the field is cleared first so
                    // isCustomVideoView already returns false by then.
                    mVideoViewCallback.onCustomViewHidden();

                    //Finally toggle action bar
                    ((PageViewActivity)getContext()).requestToggleActionBarDelayed(500);
                }
                
                @Override
                public boolean onConsoleMessage(ConsoleMessage m) {                
                    if (Constants.ENABLE_WEBVIEW_DEBUG) {
	                    Log.d(TAG, m.messageLevel().name() + ":" + m.lineNumber() + ":" + m.message());
                    }
                    //return true so that this console will not be logged
                    return true;
                }
            });
            // The listener receives the ratio parsed from the console message, or whatever
            // setDevicePixelRatio stored.
            listener.scaleDetermined(getDevicePixelRatio());
		}
	}
	
	public boolean isCustomVideoView() {
		return mCustomVideoView != null;
	}
	
	public void showOfflineNotification() {
		new AlertDialog.Builder(getContext())
			.setMessage(R.string.no_network_details)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.show();
	}
	
	/**
	 * Last scroll ability reported by the page's polling script; true if the page never reported.
	 */
	public boolean appCanScroll() {
		return mAppCanScroll;
	}
	
	public float getDevicePixelRatio() {
		return mDevicePixelRatio;	
	}
	
	public void setDevicePixelRatio(float pixelRatio) {
		mDevicePixelRatio = pixelRatio;
	}
	
	/**
	 * Must be set before the ratio is read for the callback to fire; setting it after detection
	 * finished has no effect.
	 */
	public void setWebViewScaleListener(WebViewScaleListener listener) {
		this.scaleListener = listener;
	}
	
	public interface WebViewScaleListener {
		void scaleDetermined(float pixelRatio);
	}
	
	/**
	 * Shared by the page-side console.log call in onAttachedToWindow and the parser in the
	 * constructor's chrome client; both must use the same text.
	 */
	private static final String RATIO_MESSAGE_PREFIX = "devicePixelRatio://";
	@Override 
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Asks the page to log its ratio each time the view is attached while the ratio is
		// unknown; the chrome client picks the value up.
		if (getDevicePixelRatio() == -1f) {
			loadUrl("javascript:console.log('DEVICE WIDTH: ' + window.innerWidth)");
			loadUrl("javascript:console.log('"+RATIO_MESSAGE_PREFIX+"' + window.devicePixelRatio)");
		}
	}

	/**
	 * Detaches the view from its parent and returns that parent, or null if it had none, so the
	 * caller can reattach it elsewhere.
	 */
	public ViewGroup removeFromParent() {
		ViewGroup parent = (ViewGroup) AppStudioWebView.this.getParent();
		if (parent != null) {
			parent.removeView(AppStudioWebView.this);
		}
		return parent;
	}
	
	/**
	 * The page path is resolved from the database before any view state changes, so a lookup
	 * failure leaves the current page untouched.
	 */
	public void loadPage(Page page, Issue issue, SQLiteDatabase database) throws Exception {
		mPage = page;
		String path = page.getPagePath(getContext(),database, issue);
		// Must run before doLoadPage because the injected script list depends on isPaged.
		setPageStacking();
		doLoadPage(path);
	}

	/**
	 * A page counts as paged when it has a height, is not marked unpaged, and its height is an
	 * exact multiple of the screen height in density-independent units.
	 */
	private void setPageStacking() {
		isPaged = false;
		//paged
		if (mPage.height != null && (mPage.getPaged() == null || mPage.getPaged())) {
			// The full physical display size is measured, including system bars where the platform
			// allows it.
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			Point screenSize = new Point();
			// getRealSize exists only from API 17; older devices use getSize, which leaves out
			// system decorations.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				display.getRealSize(screenSize);
			} else {
				display.getSize(screenSize);
			}

			DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
			float density = dm.density;

			// Converts pixels to density-independent units; for example 1920 px at density 3.0
			// gives 640.
			int screenHeight = Math.round((float)screenSize.y / density);

			// With a 640 screen, a page height of 1280 divides evenly and is paged, while 1300
			// leaves 20 and is not.
			if (mPage.height % screenHeight == 0) {
				isPaged = true;
			}
		}
	}

	/**
	 * Re-adds the spinner only if it is not already a child, since adding a view that already has
	 * a parent throws.
	 */
	public void setProgress() {
		if(progressOverlay.getParent() != this) {
			this.addView(progressOverlay);
		}
	}
	
	/**
	 * Clears everything from the previous page before loading, so old widgets and video maps do
	 * not carry over.
	 */
	private void doLoadPage(String path) throws Exception {
		removeAllViews();
		interactiveViews.clear();
		html5Videos.clear();
		html5VideoContainer.clear();
		addView(progressOverlay);
		
		File pageFile = new File(path);
		
		// The widget block is searched for in the processed HTML, after script injection and
		// app-specific changes.
		String data = loadDataWithAndroidScriptExtensions(pageFile);
		String widgetString = parseWidgetString(data);
		
		File parentDirectory = pageFile.getParentFile();
		
		// Stored before any widget is created, because widget constructors receive it to find
		// their media.
		pagePath = parentDirectory.getAbsolutePath();
		
		// The page folder becomes the base URL so relative links, images and scripts in the page
		// resolve against it.
		URL pageBaseUrl = parentDirectory.toURI().toURL();
		
		// Takes the text after the last dot; "issue/page.xhtml" gives "xhtml", and a path without
		// a dot yields the whole path, which falls back to HTML.
		String extension = path.substring(path.lastIndexOf(".") + 1, path.length());
		
		String mimeType = "text/html";
		if (extension.equalsIgnoreCase("xhtml")) {
			mimeType = "application/xhtml+xml";
		}
		
		// Loads the prepared string rather than the file, so the injected scripts are present;
		// base URL, MIME type and UTF-8 encoding are passed along.
		loadDataWithBaseURL(pageBaseUrl.toExternalForm(), data, mimeType, "utf-8", null);
		scrollTo(0, 0);
		
		// Widgets are added after the load call as child views layered over the WebView content.
		if (widgetString != null) {
			addWidgets(widgetString);
		}
	}
	
	/**
	 * Loads the page again and then starts its scripts and widgets, which a first load leaves to
	 * the caller.
	 */
	private void reLoadPage(String path) throws Exception {
		doLoadPage(path); 
		//TODO can we avoid the post delayed somehow
		this.postDelayed(new Runnable() {	
			@Override
			public void run() {
				scheduleInteractiveElements();
			}
		}, 100);
	}
	
	public void determineHardwareAccelerationState(final Handler accelerationHandler) {
		if (isLoaded) {
			loadUrl("javascript:getPrFeatures()");
		} else {
			accelerationHandler.postDelayed(new Runnable() {	
				@Override
				public void run() {
					determineHardwareAccelerationState(accelerationHandler);
				}
			}, 100);	
		}
	}
	
	/**
	 * Starts the page's on-screen behaviour: tells it the network state, starts scroll polling,
	 * and notifies widgets, retrying every 100 ms until the page has finished.
	 */
	public void scheduleInteractiveElements() {
		if (isLoaded) {
			loadUrl("javascript:isOnline("+ AppStudioCore.getInstance().isConnected() +")");
			loadUrl("javascript:onScreen()");
			loadUrl("javascript:beginPollingScrollState()");
			
			for (InteractiveView interactiveView : interactiveViews) {
				// Video containers are left hidden here; they are shown when playback starts or
				// autoplays.
				if (!(interactiveView instanceof HTML5ReplacementVideoViewContainer)) {
					interactiveView.notifyWillAppear();
				}
			}
			
			loadUrl("javascript:document.body.focus()");
			loadUrl("javascript:removeDocumentJigger()");
			
			// Saved state is restored through a bridge call, so the page pulls the stored JSON
			// from getPageState instead of having it pasted into the URL.
			if(mPage.stateData != null) {
				loadUrl("javascript:loadPageState(window.javascriptHandler.getPageState())"); 
			}
			
		} else {
			this.postDelayed(new Runnable() {	
				@Override
				public void run() {
					scheduleInteractiveElements();
				}
			}, 100);	
		}
	}
	
	/**
	 * Counterpart of scheduleInteractiveElements; unlike it, this runs at once without waiting for
	 * the load and notifies every tracked view including containers.
	 */
	public void finishInteractiveElements() {
		loadUrl("javascript:stopPollingScrollState()");
		loadUrl("javascript:offScreen()");
		
		for (InteractiveView interactiveView : interactiveViews) {
			interactiveView.notifyWillDisappear();
		}
		
		if (searchTerm != null) {
			// JSONObject.quote makes a safe script string; for example He said "hi" becomes "He
			// said \"hi\"" with quotes and escapes.
			loadUrl("javascript:unhighlightAll("+JSONObject.quote(searchTerm)+")");
		}
	}

	/**
	 * The term is stored so finishInteractiveElements can remove the highlight later; polling
	 * waits for the load, then waits 500 ms more before highlighting.
	 */
	public void highlightSearchTerm(final String searchTerm) {
		this.searchTerm = searchTerm;
		
		if (isLoaded) {
			//TODO can we avoid the post delayed somehow
			this.postDelayed(new Runnable() {	
				@Override
				public void run() {
					// The quoted term is passed as a string literal so quotes or backslashes in it
					// cannot break the script.
					loadUrl("javascript:highlightAll("+JSONObject.quote(searchTerm)+")");
				}
			}, 500);
		} else {
			this.postDelayed(new Runnable() {	
				@Override
				public void run() {
					highlightSearchTerm(searchTerm);
				}
			}, 100);
		}
	}
	
	/**
	 * Scrolls the page to the element with the given id; same wait-then-delay pattern as
	 * highlightSearchTerm.
	 */
	public void handleAnchor(final String anchorId) {
		if (isLoaded) {
			//TODO can we avoid the post delayed somehow
			this.postDelayed(new Runnable() {	
				@Override
				public void run() {
					// The id is quoted the same way as search terms before it is passed to the
					// page bridge.
					loadUrl("javascript:PR.Bridge.animateToElement("+JSONObject.quote(anchorId)+")");
				}
			}, 500);	
		} else {
			this.postDelayed(new Runnable() {	
				@Override
				public void run() {
					handleAnchor(anchorId);
				}
			}, 100);
		}
	}
	
	/**
	 * The widget block must be a JSON array; a different top-level value fails the cast, and
	 * invalid JSON throws out of doLoadPage.
	 */
	private void addWidgets(String widgetString) throws JSONException {
		JSONTokener jsonTokener = new JSONTokener(widgetString);
		JSONArray jsonWidgets = (JSONArray)jsonTokener.nextValue();
		
		for (int i = 0; i < jsonWidgets.length(); i++) {
			JSONObject jsonWidget = jsonWidgets.getJSONObject(i);
			addWidget(jsonWidget);
		}
	}
	
	/**
	 * Widget types other than video, image-widget and image360 are skipped silently.
	 */
	private void addWidget(JSONObject jsonWidget) throws JSONException {
		String type = jsonWidget.getString("type");
		
		if (type != null) {
			if (type.equals("video")) {
				addVideoWidget(jsonWidget);
			} else if (type.equals("image-widget")) {
				addImageWidget(jsonWidget);
			} else if (type.equals("image360")) {
				addThreeSixty(jsonWidget);
			}
		}
	}
	
	/**
	 * Video widgets are tracked for appear and disappear events and get issue and page data from
	 * the delegate when one is set.
	 */
	private void addVideoWidget(JSONObject jsonObject) throws JSONException {
		
		Log.i(TAG, "Found Video Widget");

		WidgetInlineVideoView videoView = new WidgetInlineVideoView(getContext(), jsonObject, pagePath);
		addView(videoView, videoView.getLayoutParams());
		
		//keep track of interactive View
		interactiveViews.add(videoView);
		
		if (delegate != null) {
			videoView.setIssue(delegate.getIssue());
			videoView.setPageId(delegate.getPageIdentifier());
			videoView.setPageNumber(delegate.getPageNumber());
		}
		
		// A poster image is shown only for videos that do not autoplay, added after the video so
		// it sits above it.
		if (!videoView.autoplay()) {
			WidgetImageView poster = videoView.getPosterImageView();
			if (poster != null) {
				addView(poster, poster.getLayoutParams());
			}
		}
	}
	
	/**
	 * Static image widgets are not added to interactiveViews, so they get no appear or disappear
	 * events.
	 */
	private void addImageWidget(JSONObject jsonObject) throws JSONException {
		WidgetImageView widgetImageView = new WidgetImageView(getContext(), jsonObject, pagePath);
		addView(widgetImageView, widgetImageView.getLayoutParams());
	}
	
	/**
	 * 360 images are tracked so they can react when the page appears and disappears.
	 */
	private void addThreeSixty(JSONObject jsonObject) throws JSONException {
		Widget360ImageView widgetImageView = new Widget360ImageView(getContext(), jsonObject, pagePath, 1, true);
		addView(widgetImageView);
		interactiveViews.add(widgetImageView);
	}
	
	/**
	 * Returns the trimmed text between the markers, or null when the start marker is absent; the
	 * end marker is searched only after the start marker.
	 */
	private String parseWidgetString(String pageStream) {
		String widgetString = null;
		
		int startIndex = pageStream.indexOf(WIDGET_START_MARKER);
		
		if (startIndex != -1) {
			startIndex += WIDGET_START_MARKER.length();
			int endIndex = pageStream.indexOf(WIDGET_END_MARKER, startIndex);
			
			// For a page with "MAGIQ_WIDGETS_START [ ... ] MAGIQ_WIDGETS_END", this yields "[ ...
			// ]".
			widgetString = pageStream.substring(startIndex, endIndex).trim();
		}
		
		return widgetString;
	}
	
	/**
	 * Reads the page file, injects styles and helper scripts in place of the closing body tag, and
	 * passes the result through app-specific changes.
	 */
	private String loadDataWithAndroidScriptExtensions(File file) throws Exception {	
		StringBuilder html;
		String htmlStr;

		// Read the html file into a string
		html = new StringBuilder();
		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);
		try {
			String line;
			while ((line = br.readLine()) != null) {
				// Each line is rejoined with '\n', so original line endings such as "\r\n" become
				// plain newlines.
				html.append(line).append('\n');
			}
		} finally {
			// Closing the buffered reader also closes the underlying FileReader, even when reading
			// fails.
			br.close();
		}

		// inject our helper canScroll module and OS element into the html page
		StringBuilder jsResourceString = new StringBuilder();
		jsResourceString.append("<style type=\"text/css\">");
		jsResourceString.append("  * { -webkit-tap-highlight-color: rgba(0,0,0,0); }");
		jsResourceString.append("  .gone { visibility: hidden; }");
		jsResourceString.append("</style>");
		
		String js_folder = AppStudioCore.getInstance().getAppStudioFilesDirectory(null) + File.separator + getContext().getString(R.string.js_folder) + File.separator;
		jsResourceString.append("<script type='text/javascript' src='");
		jsResourceString.append(js_folder);
		jsResourceString.append("poll_can_scroll.js'></script>");
		jsResourceString.append("<script type='text/javascript' src='");
		jsResourceString.append(js_folder);
		jsResourceString.append("play_video.js'></script>");
		
		if(isPaged) {
			jsResourceString.append("<script type='text/javascript' src='");
			jsResourceString.append(js_folder);
			jsResourceString.append("page_stack_helper.js'></script>");
		}

		// Defines PR.notifyApp so page code reaches the bridge's handleNotification; the PR object
		// must already exist, which relies on the scripts above or the page.
		jsResourceString.append("<script type='text/javascript'>")
				.append("    PR.notifyApp = function(str) {")
				.append("        window.javascriptHandler.handleNotification(str);")
				.append("    }")
				.append("</script>")
				.append("</body>");

		// String.replace swaps every "</body>"; the injected block ends with its own "</body>", so
		// the page stays well formed, and a page without that tag gets nothing injected.
		htmlStr = html.toString().replace("</body>", jsResourceString.toString());
		
		if (AppStudioCore.getInstance().isSmartPhone()) {
			// On phones, viewport tags that block pinch zoom are switched to allow it.
			htmlStr = htmlStr.replace("user-scalable=no", "user-scalable=yes");
		}
		
		// The core singleton gets the final chance to change the HTML before it is loaded.
		return AppStudioCore.getInstance().appSpecificPageMunge(file, htmlStr);
	}
	
	/**
	 * Bundle key shared by the bridge method that packs a notification and the handler that
	 * unpacks it.
	 */
	private static final String NOTIFICATION_KEY = "NOTIFICATION";
	public class JavascriptHandler {
		public boolean value;
		public boolean called = false;
		
		/**
		 * Lets the page store a boolean and records that it did so; the fields are public so Java
		 * code can read them.
		 */
		@JavascriptInterface
		public void setValue(boolean value) {
			called = true;
			this.value = value;
		}
		
		@JavascriptInterface
		public boolean getValue() {
			return value;
		}
		
		/**
		 * Written from the bridge thread and read by appCanScroll.
		 */
		@JavascriptInterface
		public void notifyAppCanScroll(boolean canScroll) {
			mAppCanScroll = canScroll;
		}
		
		/**
		 * Forwards the string to the Handler, which runs the dispatch on the Handler's own thread
		 * instead of the bridge thread.
		 */
		@JavascriptInterface
		public void handleNotification(String notification) {
			// Message.obtain would reuse pooled messages; a new one here is allocated every call
			// but works the same.
			Message message = new Message();
			Bundle data = new Bundle(); 
			
			data.putString(NOTIFICATION_KEY, notification);
			message.setData(data);
			
			javascriptHandlerCallback.sendMessage(message);
		}	
	
		/**
		 * Creates a video view from a definition the page sends, with its position as strings; bad
		 * numbers fall back to 0.
		 */
		@JavascriptInterface
		public void videoDefinition(final String json, final String videoId, String x, String y) {
			final int finalX = getInteger(x, 0);
			final int finalY = getInteger(y, 0);
			// View creation and adding must happen on the UI thread, so the work is posted to this
			// view's queue.
			post(new Runnable() {
				@Override
				public void run() {
					try {
						HTML5ReplacementVideoView videoView = new HTML5ReplacementVideoView(getContext(), getWebView(), json, finalX, finalY, pagePath);
						
						handleHtml5Video(videoView, videoId);
						videoView.notifyWillAppear();
					} catch (Exception e) {
						Log.e(TAG, "Failed to create video view", e);
					}
				}
			});
		}
		
		/**
		 * Returns the default for null or unparsable text; for example "42" gives 42, while "12.5"
		 * or "abc" give the default.
		 */
		private int getInteger(String string, int defaultValue) {
			int value = defaultValue;
			
			try {
				if (string != null) {
					value = Integer.parseInt(string);
				}
			} catch (Exception exception) {
				Log.w(TAG, "Failed to parse int - " +exception.getMessage());
			}
			
			return value;
		}
		
		@JavascriptInterface
	    public void playVideo(final String videoId, String left, String top, String width, String height){
	    	// All four bounds are parsed before use; any unreadable one becomes 0.
	    	final int finalLeft = getInteger(left, 0);
			final int finalTop = getInteger(top, 0);
			final int finalWidth = getInteger(width, 0);
			final int finalHeight = getInteger(height, 0);
			
			try {
				final HTML5ReplacementVideoView videoView = html5Videos.get(videoId);
				final HTML5ReplacementVideoViewContainer container = html5VideoContainer.get(videoId);
				// The video is moved and started only when both its view and its container were
				// registered under this id; otherwise only the dismissal below runs.
				if (videoView != null && container != null) {
					// Posted on the container so the layout changes and playback start run on the
					// UI thread.
					container.post(new Runnable() {
						@Override
						public void run() {
							videoView.setBounds(finalLeft, finalTop, finalWidth, finalHeight);
							container.setLayoutParams(videoView.getContainerLayoutParams());
							videoView.notifyPlay();
							container.notifyWillAppear();
						}
					});
				}
				
				// On the UI thread, where the videos are added to the map.
				post(new Runnable() {
					@Override
					public void run() {
						dismissPreviousHtml5Videos(videoId);
					}
				});
			} catch (Exception e) {
				Log.w(TAG, "Failed to start video", e);
			}
	    }	
		
		/**
		 * Returns an empty string instead of null so page script always receives a string.
		 */
		@JavascriptInterface
		public String getPageState() {
			String state = mPage.stateData;
			if(state == null) {
				state = "";
			}
			return state;
		}
	}
	
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs this view, so
	 * every notification is dispatched there.
	 */
	private Handler javascriptHandlerCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			handleNotification(msg.getData().getString(NOTIFICATION_KEY));
		}
		
		// Prefixes the page uses to ask the app for an action; handleNotification checks them in a
		// fixed order and the first match wins.
		private static final String BACK_TO_STORE = "internal://issues";
		private static final String HOT_SPOT = "hotspot://";
		private static final String FLIP = "flip://";
		private static final String VIDEO = "video://";
		private static final String ARTICLE_BY_ID = "articleById://";
		private static final String AUDIO = "audio://";
		private static final String OPEN_IMAGE = "openImage://";
		private static final String POP_UP = "layer://";
		private static final String REPORTING = "reporting://";
		private static final String GEO_LOCATION = "geolocation://";
		private static final String LOCAL_RESOURCE = "localResource://";
		private static final String INLINE_VIDEO = "inlineVideo://";
		private static final String INLINE_AUDIO = "inlineAudio://";
		private static final String MAIL_TO = "mailto:";
		private static final String HTTP = "http://";
		private static final String HTTPS = "https://";
		private static final String HTML5_VIDEO = "html5Video://";
		public static final String NO_PREFIX_HTML5_VIDEO = "{\"x\":"; 
		public static final String SHOPPING_LIST = "custom://shoppingList?json=";
		public static final String UA_TAG = "tag://";
		public static final String CHANGE_PAGE_PREV = "changePage://previous";
		public static final String CHANGE_PAGE_NEXT = "changePage://next";
		public static final String NAVIGATE_TO = "navigateTo://";
		public static final String SAVE_STATE = "savestate://";
		public static final String RESET_STATE = "resetstate://";
		public static final String TEL = "tel:";
		public static final String FEATURES = "features://";
		public static final String SCREEN_SHOT = "screenshot://";
		public static final String GALLERY = "gallery://";
		
		// Every notification is first passed whole to the delegate, then dispatched to a specific
		// delegate or local method by prefix; nothing happens without a delegate.
		public void handleNotification(String notification) {
			Log.v(TAG, "handleNotification: " + notification);
			
			// Returning early keeps the later branches from calling a null delegate.
			if (delegate != null) {
				delegate.receivedJavascriptNotification(notification);
			} else {
				return;
			}
			
			// Checks are case sensitive, unlike shouldOverrideUrlLoading, so for example "MAILTO:"
			// will not match mailto here.
			if (notification.startsWith(ARTICLE_BY_ID)) {
				delegate.hyperlink(AppStudioWebView.this, notification.substring(ARTICLE_BY_ID.length()));
				
			} else if (notification.startsWith(AUDIO)) {
				String audioFilePath = notification.substring(AUDIO.length());
				
				if (!TextUtils.isEmpty(audioFilePath)) {
					delegate.audio(AppStudioWebView.this, audioFilePath);
				} else {
					delegate.pauseAudio(AppStudioWebView.this);
				}
				
			} else if (notification.startsWith(INLINE_AUDIO)) {
				String audioFilePath = notification.substring(INLINE_AUDIO.length());
				try {
					// URL-decoding turns escapes back into text; "my%20song.mp3" becomes "my
					// song.mp3".
					audioFilePath = URLDecoder.decode(audioFilePath, "UTF-8");
					handleInlineAudioPath(audioFilePath);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "UnsupportedEncodingException"+ e);
				}
				
			} else if (notification.startsWith(OPEN_IMAGE)) {
				String path = notification.substring(OPEN_IMAGE.length());
				
				delegate.openImage(AppStudioWebView.this, path);
				
			} else if (notification.startsWith(GEO_LOCATION)) {
				handleGeoLocationNotification(notification);
				
			} else if (notification.startsWith(MAIL_TO)) {
				delegate.handleMailTo(notification);
				
			} else if (notification.startsWith(HTTP) || notification.startsWith(HTTPS)) {
				delegate.handleWebLink(notification);
				
			} else if (notification.startsWith(LOCAL_RESOURCE)) {
				String resource = notification.substring(LOCAL_RESOURCE.length());
				delegate.localResource(AppStudioWebView.this, resource);
				
			} else if (notification.startsWith(INLINE_VIDEO)) {
				String videoId = notification.substring(INLINE_VIDEO.length());
				if (!TextUtils.isEmpty(videoId)) {
					try {
						videoId = URLDecoder.decode(videoId, "UTF-8");
						delegate.handInlineVideo(videoId);
					} catch (UnsupportedEncodingException e) {
						Log.e(TAG, "UnsupportedEncodingException"+ e);
					}
				}
			} else if (notification.startsWith(HTML5_VIDEO)) {
				
				String json = notification.substring(HTML5_VIDEO.length());
				processHtml5Video(json);
				
			} else if (notification.startsWith(NO_PREFIX_HTML5_VIDEO)){
				
				// The whole notification is the JSON here, so it is passed on without removing a
				// prefix.
				processHtml5Video(notification);
				
			} else if (notification.startsWith(SHOPPING_LIST)) {
				String json = notification.substring(SHOPPING_LIST.length());
				
				try {
					json = URLDecoder.decode(json, "UTF-8");
					delegate.handleShoppingList(json);
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "UnsupportedEncodingException"+ e);
				}
			} else if (notification.startsWith(UA_TAG)) {		
				notification = notification.substring(UA_TAG.length());
				delegate.handleTags(notification);
			} else if (notification.equals(CHANGE_PAGE_NEXT)) {
				delegate.nextPage();
			} else if (notification.equals(CHANGE_PAGE_PREV)) {
				delegate.previousPage();
			} else if (notification.startsWith(NAVIGATE_TO)) {
				String path = notification.substring(NAVIGATE_TO.length());
				delegate.navigateTo(path);
			} else if (notification.startsWith(SAVE_STATE)) {
				String jsonString = notification.substring(SAVE_STATE.length());
				// State is saved only when a page is loaded; it is URL-decoded first and stored on
				// the Page, where getPageState reads it on the next schedule.
				if(mPage != null) {
					try {
						jsonString = URLDecoder.decode(jsonString, "UTF-8");
						mPage.saveState(jsonString);
					} catch (UnsupportedEncodingException e) {
						Log.w(TAG, "Failed to decode state json."+jsonString, e);
					}
				}
			} else if (notification.startsWith(RESET_STATE)) {
				resetPageState();
			} else if (notification.startsWith(GALLERY)) {
				delegate.imageSlideShow(notification.substring(GALLERY.length()));
			} else if (notification.startsWith(BACK_TO_STORE)) {
				delegate.backToStorePage();
			} else if (notification.startsWith(VIDEO)) {
				String jsonString = notification.substring(VIDEO.length());
				try {
					jsonString = URLDecoder.decode(jsonString, "UTF-8");
					delegate.handInlineVideo(jsonString);
				} catch (UnsupportedEncodingException e) {
					Log.w(TAG, "UnsupportedEncodingException ", e);
				}
			} else if (notification.startsWith(FEATURES)) {
				String jsonString = notification.substring(FEATURES.length());
				try {
					jsonString = URLDecoder.decode(jsonString, "UTF-8");
					handleFeatures(jsonString);
				} catch (UnsupportedEncodingException e) {
					Log.w(TAG, "Failed to decode features json."+jsonString, e);
				}
			} else if (notification.startsWith(SCREEN_SHOT)) {
				delegate.takeScreenShot();
			} else if (notification.startsWith(TEL)) {
				delegate.startPhoneCall(notification);
			} else if (notification.startsWith(POP_UP)) {
				delegate.popupWidget(notification.substring(POP_UP.length()));
			} else if (notification.startsWith(HOT_SPOT)) {
				delegate.hotSpotWidget(notification.substring(HOT_SPOT.length()));
			} else if (notification.startsWith(FLIP)) {
				delegate.flipWidget(notification.substring(FLIP.length()));
			} else if (notification.startsWith(REPORTING)) {
				String data = notification.substring(REPORTING.length());
				try {
					data = URLDecoder.decode(data, "UTF-8");
					delegate.reportingWidget(data, pagePath);
				} catch (UnsupportedEncodingException e) {
					Log.w(TAG, "Failed to decode features json."+data, e);
				}
			}
		}
		
		// Decides whether the page wants hardware acceleration and always reports a result to the
		// delegate, false unless proven otherwise.
		public void handleFeatures(String jsonString) {
			Boolean hardwareAcceleration = false;

			try {
				// The page sends "none" when it has no feature data; then the issue's
				// last-modified time is compared to a fixed cutoff instead.
				if (!"none".equals(jsonString)) {
					JSONTokener jsonTokener = new JSONTokener(jsonString);
					JSONObject features = (JSONObject) jsonTokener.nextValue();
					if (features.has("android_ha")) {
						hardwareAcceleration = features.getBoolean("android_ha");
					}
				} else {
					// The issue may be lazily loaded, so it is refreshed from the database before
					// its date is read.
					Issue issue = mPage.getIssue();
					issue.refreshIfLazy(AppStudioCore.getInstance().getReadableDatabase());
					Date releaseDate = issue.getLastModified();
					if(releaseDate != null) {
						if(releaseDate.getTime() > Constants.HA_WIDGET_RELEASE_DATE) {
							hardwareAcceleration = true;
						}
					}
				}
			} catch (Throwable e) {
				Log.w(TAG, "Failed to decode page feature json: " + jsonString, e);
			}

			// Reached even after a parse failure, which leaves the value false.
			delegate.setHardwareAccelerationState(hardwareAcceleration);
		}
		
		// Clears stored state, resolves the page path again from the database, and reloads, so the
		// page starts from its default state.
		public void resetPageState() {
			if(mPage != null) {
				mPage.saveState(null);
				try {
					String file = mPage.getPagePath(getContext(), AppStudioCore.getInstance().getReadableDatabase(), mPage.getIssue());
					reLoadPage(file);
				} catch (DatabaseException e) {
					Log.w(TAG, "DatabaseException ", e);
				} catch (Exception e) {
					Log.w(TAG, "Exception ", e);
				}
			}
		}
		
		// Parses the action and chooses what to do on the UI thread, because it may create and add
		// views.
		private void processHtml5Video(final String json) {
			post(new Runnable() {
				
				@Override
				public void run() {
					
					String action;
					
					try{
						JSONTokener jsonTokener = new JSONTokener(json);
						JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
			            // A request without an "action" key is treated as play.
			            if (jsonObject.has("action")){
			            	action = jsonObject.getString("action");
			            } else {
			            	action = "play";
			            }
			        } catch(Exception e) {
			        	throw new RuntimeException("Failed to parse Video action.", e);
			        }
					
					// Replacing "toggle" with "play" lets a toggle request and the matching play
					// request resolve to the same map key.
					final String videoId = json.replace("toggle", "play");
					
					HTML5ReplacementVideoView videoView = html5Videos.get(videoId);
					boolean newVideo = videoView == null;
					
					// Only a play request creates a new video; a toggle for an unknown id does
					// nothing.
					if (videoView == null && action.equals("play")) {
						videoView = new HTML5ReplacementVideoView(getContext(), getWebView(), videoId, pagePath);
					}
					
					if (videoView != null) {
						// Inline playback needs a non-fullscreen video with a non-zero configured
						// size; a new video is registered only on this path.
						if (!videoView.isFullscreen() && videoView.getConfiguredWidth() != 0 && videoView.getConfiguredHeight() != 0) {
							if(newVideo) {
								handleHtml5Video(videoView, videoId);
							}
							
							if (action.equals("toggle")) {
								if (videoView.isPlaying()) {
									videoView.pause();
								} else {
									videoView.start();
								}
							} else {
								videoView.notifyPlay();
							}
						} else {
							// Fullscreen or unsized videos are handed to the delegate using the
							// source exactly as the page gave it.
							String uri = videoView.getUnresolvedSrc();
							
							delegate.handInlineVideo(uri);
						}
					}
				}
			});
		}

		private void handleInlineAudioPath(String audioFilePath) {
			delegate.inlineAudio(audioFilePath);
		}
		
		private void handleGeoLocationNotification(String notification) {
			String location = null;
			int index = notification.indexOf("?");
			if(index != -1) {
				String indexed = notification.substring(index+1);
	
				// Pairs without exactly one "=" are dropped, so "a=b=c" or a bare "flag" is
				// ignored.
				String nameValue[] = indexed.split("&");
				Map<String, String> geoData = new HashMap<String, String>();
				for(String nv : nameValue) {
					String values[] = nv.split("=");
					// A repeated key keeps its last value, since later puts overwrite earlier
					// ones.
					if(values.length == 2) {
						String key = values[0];
						String value = values[1];
						geoData.put(key, value);
					}
				}
				
				
				String latStr = geoData.get("lat");
				String lonStr = geoData.get("lon");
				if(latStr != null && lonStr != null) {
					// This one exact latitude string maps to a fixed location string, whatever the
					// longitude.
					if ("51.281251".equals(latStr)) {
						location = "51.281251 -1.069483";
					} else {
						location = Float.parseFloat(latStr) + " " + Float.parseFloat(lonStr);
					}
				}
			}
			
			if(location != null) {
				delegate.geoLocation(AppStudioWebView.this, location);
			} else {
				Log.w(TAG, "Failed to parse a GeoPoint from url: "+notification);
			}
		}
	};
	
	
	/**
	 * Needed before notifications, external links and widget metadata work; many paths skip work
	 * or return early without it.
	 */
	public void setDelegate(AppStudioWebViewDelegate delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Wraps a video in a transparent container positioned over the page, tracks both, and makes
	 * this video the only one shown.
	 */
	private void handleHtml5Video(HTML5ReplacementVideoView videoView, String videoId) {
		final HTML5ReplacementVideoViewContainer container = new HTML5ReplacementVideoViewContainer(getContext());
		
		container.setBackgroundColor(Color.TRANSPARENT);
		container.addView(videoView, videoView.getVideoViewLayoutParams());
		addView(container, videoView.getContainerLayoutParams());
		
		// The container is tracked too so finishInteractiveElements hides it when the page leaves
		// the screen.
		interactiveViews.add(container);
		interactiveViews.add(videoView);
		
		if (delegate != null) {
			videoView.setIssue(delegate.getIssue());
			videoView.setPageId(delegate.getPageIdentifier());
			videoView.setPageNumber(delegate.getPageNumber());
		}
		
		// Without an id the video is not stored in the maps, so later playVideo calls cannot find
		// it.
		if (videoId != null) {
			html5Videos.put(videoId, videoView);
			html5VideoContainer.put(videoId, container);
		}
		
		videoView.setOnVideoCompletionListener(new HTML5ReplacementVideoView.OnHTML5ReplacementVideoListener() {
			
			@Override
			public void onVideoCompletion() {
				container.notifyWillDisappear();
			}

			@Override
			public void onAutoPlay() {
				container.notifyWillAppear();
			}

			@Override
			public void onVideoStart(String url) {
				delegate.html5ReplacementVideo(url);
			}
		});
		
		// Runs after the new entry is stored, so the new video is skipped and every other one gets
		// a disappear event.
		dismissPreviousHtml5Videos(videoId);
	}
	
	/**
	 * A null id matches no key, since map keys are never null, so every tracked video is
	 * dismissed.
	 */
	public void dismissPreviousHtml5Videos(String currentVideoId) {
		//dismiss all but the current one just loaded
		for (Map.Entry<String, HTML5ReplacementVideoView> entry : html5Videos.entrySet()) {
			String videoId = entry.getKey();
			HTML5ReplacementVideoView videoView = entry.getValue();
			// Videos stay in the map after being dismissed; only doLoadPage clears the maps.
			if (!videoId.equals(currentVideoId)) {
				videoView.notifyWillDisappear();
			}
		}
	}
	
	/**
	 * Receives every action the page requests, plus page identity data that is copied onto video
	 * widgets.
	 */
	public static interface AppStudioWebViewDelegate {
		void receivedJavascriptNotification(String message);
		
		void hyperlink(AppStudioWebView appStudioWebView, String name);
		
		void audio(AppStudioWebView appStudioWebView, String name);

		void inlineAudio(String path);

		void pauseAudio(AppStudioWebView appStudioWebView);
		
		void openImage(AppStudioWebView appStudioWebView, String name);
		
		void localResource(AppStudioWebView appStudioWebView, String name);
		
		String getPageIdentifier();

		int getPageNumber();
		
		String getArticleId();

		Issue getIssue();

		void handleMailTo(String url);
		
		void geoLocation(AppStudioWebView appStudioWebView, String location);

		void html5ReplacementVideo(String videoName);
		
		void handInlineVideo(String videoName);

		void handleTags(String tags);

		void previousPage();

		void nextPage();
		
		void navigateTo(String path);

		void takeScreenShot();	
		
		void startPhoneCall(String number);
		
		void handleShoppingList(String jsonString);
		
		void popupWidget(String id);
		
		void hotSpotWidget(String id);
		
		void flipWidget(String id);
		
		void reportingWidget(String info, String pagePath);
		
		void backToStorePage();
		
		void imageSlideShow(String json);
		
		void handleWebLink(String url);
		
		void setHardwareAccelerationState(boolean state);
	}

	/**
	 * Returns this view as the page's WebView, which video views use to place themselves over the
	 * page.
	 */
	@Override
	public AppStudioWebView getWebView() {
		return this;
	}
}
