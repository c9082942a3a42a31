package com.bririlin.appstudio.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.market.BillingHelper;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.OfflineHelper;
import com.bririlin.appstudio.util.QASUtility;
import com.bririlin.appstudio.util.subscription.SubscriptionInterface;
import com.bririlin.appstudio.view.FeaturedManagerAdapter;
import com.bririlin.appstudio.view.SubscriptionBanner;
import com.bririlin.appstudio.view.SubscriptionLoginView;
import com.bririlin.mobileiq.common.event.Event;
import com.bririlin.mobileiq.common.event.EventCentre;
import com.bririlin.mobileiq.common.event.EventListener;

import java.util.List;

/**
 * BaseFeaturedManagerActivity defines the basic scope for a Featured manager, which is responsible
 * for managing the view for the featured layout configuration.
 */
public abstract class BaseFeaturedManagerActivity extends BaseLeftMenuManagerFragmentActivity {
    
    private static final String TAG = "BaseFeaturedManagerActivity";
    
    protected ListView mListView;
    
    /**
     * Read from resources. A value of 1 or 2 gives a vertical subscription header with horizontal
     * banners; 3 or more splits the header width across the banners.
     */
    protected int mNumFeaturedCols = 1;
    
    protected FeaturedManagerAdapter mFeaturedAdapter;
    
    protected TextView mEmptyTextView;
    
    protected SwipeRefreshLayout mRefreshLayout;
    
    protected SubscriptionLoginView mSubsLoginSection;
    
    protected LinearLayout mSubContainer = null;

    protected final BillingHelper mBillingHelper = new BillingHelper();

    /**
     * Rebuilds the header and list when a subscription is bought or revoked. It is registered in
     * onCreate and onRestart and removed in onStop, so it also fires while the activity is paused
     * but still visible.
     */
    private EventListener mSubscriptionPurchasedReceiver = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            setupListView(mListView);
        }
    };

    /**
     * A receiver to refresh the list when
     * Application Configs is ready.
     */
    private EventListener mConfigsReadyListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            // Ends the refresh spinner started by refreshAppConfig, then rebuilds the list from
            // the new configuration and resyncs billing.
            mRefreshLayout.setRefreshing(false);
            setupListView(mListView);
            
            mBillingHelper.restoreTransactions();
            mBillingHelper.invokeSkuDetailRequest();
            // Also, check if latest issue available
            checkingLatestIssues();
        }
    };     
    
    /**
     * Listen to the application configuration change to perform refresh menu
     */
    
    private BroadcastReceiver mConfigListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLeftMenu.refreshMenuView(getOrientation());
            // The empty view is attached only here, one second after the update, so an empty list
            // shows no message until this runs.
            mListView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mListView.setEmptyView(mEmptyTextView);
                }

            }, 1000);
        }
    };
    
    /**
     * Listening to the request to view an issue
     */
    private EventListener mViewRequestListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {        
            String issueID = event.getStringProperty("ISSUE_ID");
            QASUtility.viewIssue(issueID, BaseFeaturedManagerActivity.this);
            
        }
    };
    
    private EventListener mStoreRequestListener = new EventListener() { 
        @Override
        public void handleEvent(Event event) {
            Long configID = event.getLongProperty("CONFIG_ID");
            // The event may carry no config ID; without one no store view is opened.
            if (configID != null) {
                viewStore(configID);
            }
        }
    }; 
    
    private EventListener mPurchaseRequestListener = new EventListener() {

        @Override
        public void handleEvent(Event event) {
            String purchaseID = event.getStringProperty("ISSUE_PURCHASE_ID");
            if (purchaseID != null) {
                AppStudioCore.getInstance().getBillingManager().requestPurchase(purchaseID, BaseFeaturedManagerActivity.this);                    
                // Records the requested product in BillingHelper's static field while the purchase
                // is in progress.
                BillingHelper.mActiveProductId = purchaseID;
            }
        }
    };    

    /**
     * Receive Authorise Issues Status.
     * 
     */
    private EventListener mAuthoriseIssuesDone = new EventListener() {

        @Override
        public void handleEvent(Event event) {
            setupListView(mListView);
        }
    };
    
    private int mSubWidth = 0;

    /** Checking the latest issue(s) availability */
    public void checkingLatestIssues() {
        // users can do authorization check here before showing the issues
        SubscriptionInterface subsInstance = AppStudioCore.getInstance().getSubscriptionImplementation(this);
        if (subsInstance != null) {
            subsInstance.handleLatestIssuesAvailability();
        }
    }

    @Override
    public void handleSubsLoginEvent() {
        // After a successful login the login prompt is taken out of the header; the account area
        // of the left menu is rebuilt in either case.
        super.handleSubsLoginEvent();

        // user is logging in successfully
        if (mSubsLoginSection != null && mSubContainer != null) {
            // remove user login view
            mSubContainer.removeView(mSubsLoginSection);
        }

        if (mLeftMenu != null) {
            mLeftMenu.initializeAccount();
        }
    }

    /**
     * Handling logout event
     */
    @Override
    public void handleLogout() {
        super.handleLogout();

        // Puts the existing login section back into its logged-out state, and back into the
        // header that the login took it out of, instead of inserting a new one. A screen opened
        // logged in has no login section yet, so its header is built again with one.
        if (mSubsLoginSection != null) {
            mSubsLoginSection.setLoginView();
            if (mSubsLoginSection.getParent() == null) {
                mSubContainer.addView(mSubsLoginSection, 0);
            }
            mSubsLoginSection.invalidate();
        } else if (mSubContainer != null) {
            setupSubscriptionHeader();
        }

        if (mLeftMenu != null) {
            mLeftMenu.initializeAccount();
        }
    }

    /**
     * View the issue with the store view
     * @param configID
     *            - The configuration to be viewed.
     */

    public void viewStore(Long configID) {
        Class<?> issueManagerActivityClass = AppStudioCore.getInstance().getIssueManagerActivityClass();
        Intent infoIntent = new Intent(this, issueManagerActivityClass);
        infoIntent.putExtra("EXTRA_KEY_CONFIG_ID", configID);
        // Brings an existing issue manager activity to the front instead of stacking a new one.
        infoIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(infoIntent);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the layouts
        setNumFeaturedCols();
        createListView();
        preparePullToRefresh();
        
        // Initialize billing helper
        mBillingHelper.initializeBillingIfEnabled();
        // Paired with the removal in onStop and the re-registration in onRestart.
        AppStudioCore.getEventCentre().registerEventListener(mSubscriptionPurchasedReceiver,
                "ACTION_SUBSCRIPTION_PURCHASED");
        AppStudioCore.getEventCentre().registerEventListener(mSubscriptionPurchasedReceiver,
                "ACTION_SUBSCRIPTION_REVOKED");        
    }
    
    public void setNumFeaturedCols() {
        mNumFeaturedCols = getResources().getInteger(R.integer.issue_num_of_column);
    }
    
    protected void createListView() {
        // Initialise the list view and its empty view
        mListView = (ListView) this.findViewById(R.id.featured_list);
        mEmptyTextView = (TextView) this.findViewById(R.id.empty_message);

        // Setting for the featured list
        setupListView(mListView);
        setEmptyTextMessage();  
    }

    public int getMargin() {
        // The margin is 15 dip on phones and 25 dip on tablets; for example, 25 dip at density 2.0
        // gives 50 px.
        int spaceFactor = (AppStudioCore.getInstance().isSmartPhone()) ? 15 : 25;
        return AppStudioCore.getInstance().convertDipToPixels(spaceFactor);
    }    

    @Override
    protected void onPause() {
        super.onPause();
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        // Listeners and the config receiver added in onResume are removed here, so issue, store
        // and purchase requests are handled only while this activity is in the foreground.
        getApplicationContext().unregisterReceiver(mConfigListener);
        eventCentre.unregisterEventListener("CONFIGS_READY", mConfigsReadyListener);
        eventCentre.unregisterEventListener("ISSUE_VIEW_REQUEST", mViewRequestListener);
        eventCentre.unregisterEventListener("STORE_VIEW_REQUEST", mStoreRequestListener);
        eventCentre.unregisterEventListener("ISSUE_PURCHASE_REQUEST", mPurchaseRequestListener);
        eventCentre.unregisterEventListener("AUTHORISE_ISSUES_END", mAuthoriseIssuesDone);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.registerEventListener(mConfigsReadyListener, "CONFIGS_READY");
        eventCentre.registerEventListener(mViewRequestListener, "ISSUE_VIEW_REQUEST");
        eventCentre.registerEventListener(mStoreRequestListener, "STORE_VIEW_REQUEST");
        eventCentre.registerEventListener(mPurchaseRequestListener, "ISSUE_PURCHASE_REQUEST");
        eventCentre.registerEventListener(mAuthoriseIssuesDone, "AUTHORISE_ISSUES_END");
        getAppConfigManager().registerForApplicationConfigJsonUpdates(mConfigListener);
        // Starts a configuration fetch and shows the spinner; mConfigsReadyListener clears the
        // spinner when the configs arrive.
        refreshAppConfig();
        if (mFeaturedAdapter != null) {
            mFeaturedAdapter.refresh();
        }
    }

    @Override
    protected void onStop() {
        AppStudioCore.getEventCentre().unregisterEventListener("ACTION_SUBSCRIPTION_PURCHASED",
                mSubscriptionPurchasedReceiver);
        AppStudioCore.getEventCentre()
                .unregisterEventListener("ACTION_SUBSCRIPTION_REVOKED", mSubscriptionPurchasedReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Billing is set up in onCreate and onRestart and released only here.
        mBillingHelper.billingCleanUp();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // bind receiver for purchased and reload the view of the list
        AppStudioCore.getEventCentre().registerEventListener(mSubscriptionPurchasedReceiver,
                "ACTION_SUBSCRIPTION_PURCHASED");
        AppStudioCore.getEventCentre().registerEventListener(mSubscriptionPurchasedReceiver,
                "ACTION_SUBSCRIPTION_REVOKED");
        mBillingHelper.initializeBillingIfEnabled();
    }

    /**
     * Refresh Application config
     */
    public void refreshAppConfig() {
        AppStudioCore.getInstance().getApplicationConfigManager().requestRefreshApplicationConfig();

        // Null until preparePullToRefresh has run.
        if (mRefreshLayout != null) {
            mRefreshLayout.setEnabled(true);
            mRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * Prepares pull to refresh
     */
    private void preparePullToRefresh() {
        // Enables pull to refresh
        mRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {                
                if (OfflineHelper.isOffline()) {
                    // Do not refresh if it is offline as refreshAppConfig will trigger
                    // API calls.
                    mRefreshLayout.setRefreshing(false);
                    return;
                }              
                refreshAppConfig();
            }
        });

        mRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

                updateRefreshLayoutState(firstVisibleItem, visibleItemCount);
            }
        });

    }

    public void updateRefreshLayoutState(int firstVisibleItem, int visibleItemCount) {

        boolean enable = false;
        // Swipe to refresh is enabled only when the list is at its very top, with the first
        // position visible and its view not scrolled above the list edge. getChildAt(0) is
        // non-null here because visibleItemCount is above zero.
        if (firstVisibleItem == 0 && visibleItemCount > 0) {
            // check if the first item of the list is visible
            enable = mListView.getChildAt(0).getTop() >= 0;
        }
        mRefreshLayout.setEnabled(enable);
    }
    
    /**
     * Initialize Subscription header(or footer)
     */
    protected void setupSubscriptionHeader() {        
        final LayoutInflater inflater = getLayoutInflater();
        
        if (mSubContainer == null) { 
            // inflate the subscription container only once
            final ViewGroup subscriptionHeader = (ViewGroup) inflater.inflate(AppStudioCore.getInstance()
                    .isSmartPhone() ? R.layout.featured_subscription_item_container
                    : R.layout.featured_subscription_item_container_tablet, null);

            mListView.addHeaderView(subscriptionHeader);
            mSubContainer = (LinearLayout) subscriptionHeader
                    .findViewById(R.id.subs_header_content_container);
        } 
        // The header is attached once per list. Later calls reuse mSubContainer and clear it, so
        // repeated setupListView calls from the event listeners do not stack banners.
        mSubContainer.removeAllViews();

        if (!shouldPopulateHeaderContent()) {
            // hide the header when its content is not wanted
            mSubContainer.setVisibility(View.GONE);
            return;
        }
        
        List<Subscription> availableSubscriptions = getAvailableSubscriptions();       
	    int size = availableSubscriptions.size();

	    if ((size == 0) && !Constants.underSubscription()) {
            // Does not show any banner if there
	        // is no subscription and local subscription is not enabled
	        mSubContainer.setVisibility(View.GONE);
	        return;
	    }
	    mSubContainer.setVisibility(View.VISIBLE);
	    
	    // vertical layout for one or two columns or when there is no subscription
	    if (mNumFeaturedCols == 1 || mNumFeaturedCols == 2 || size == 0) {
	        mSubContainer.setOrientation(LinearLayout.VERTICAL);
	    } else {
	        mSubContainer.setOrientation(LinearLayout.HORIZONTAL);
	    }
		
	    // initialize subscription banner size
	    int totalWidth = AppStudioCore.getInstance().getDeviceWidth() - getMargin();
	    // With a device width of 1280 px and a margin of 50 px, totalWidth is 1230. With 3 or more
	    // columns and 3 subscriptions each banner gets 410 px; otherwise a banner spans the full
	    // 1230.
	    mSubWidth = totalWidth;
	    if (size != 0) {
	        if (mNumFeaturedCols >= 3) {
	            // make sure banner having the same space on the screen
	            // Checking the widths of the items
	            mSubWidth = (totalWidth / size);
	        }
	    }
		
	    // if local subscription allowed - then show the login module
	    // so, user can have chance to ask for free subscription at anytime
	    // without purchase
		if (Constants.underSubscription()) {
			// The login view takes one extra slot: 1230 / (3 + 1) gives 307 px each after integer
			// division. With no subscriptions the login view alone gets the full 1230. A logged-in
			// user gets no login view, so no slot.
			if (mNumFeaturedCols >= 3 && !AppStudioCore.getInstance().getAccountManager().isLogin()) {
				totalWidth = AppStudioCore.getInstance().getDeviceWidth() - getMargin();
				// required additional space for the login view
				mSubWidth = (totalWidth / (size + 1));
            }
			// insert login section for local subscription
			insertSubscriptionLogin(mSubContainer);
		}

        for (final Subscription subData : availableSubscriptions) {            
            // determines the banner view type based on the number of featured columns
            // with one or two columns a horizontal banner is used, otherwise a vertical one
            int type = (mNumFeaturedCols == 1) || (mNumFeaturedCols == 2) ?
                            SubscriptionBanner.HORIZONTAL : SubscriptionBanner.VERTICAL;       
            final SubscriptionBanner subBanner = new SubscriptionBanner(type);
            ViewGroup subscriptionView = subBanner.getLayout(inflater,
                            subData.title, subData.description, subData.price);
                
            ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(mSubWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            subscriptionView.setLayoutParams(lp);
            subscriptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppStudioCore.getInstance().getBillingManager().requestSubscriptionPurchase(subData.identifier,
                            BaseFeaturedManagerActivity.this);
                    BillingHelper.mActiveProductId = subData.identifier;
                }
            });
            
            mSubContainer.addView(subscriptionView);
        }    
    }

    /**
     * Gets available subscription for the current application package name
     * @return
     *                 - a list of subscription Object.
     */
    protected List<Subscription> getAvailableSubscriptions() {
        return Subscription.getAvailableSubscriptions(null, true);
    }

    /**
     * Inserting subscription login for local subscription if required
     */
    public void insertSubscriptionLogin(LinearLayout layout) {
        // Nothing is inserted for a logged-in user, so mSubsLoginSection keeps whatever view it
        // held before.
        if (AppStudioCore.getInstance().getAccountManager().isLogin()) {
            // already log in
            return;
        }
        
        mSubsLoginSection = (SubscriptionLoginView) getLayoutInflater().inflate(
                AppStudioCore.getInstance().isSmartPhone() ? R.layout.phone_subscription_login_view
                        : R.layout.tablet_subscription_login_view, null);    
        
        // set width for login section if it is available
        if (mSubWidth > 0) {
            ViewGroup.LayoutParams lp = new AbsListView.LayoutParams(mSubWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            mSubsLoginSection.setLayoutParams(lp);
        }
        layout.addView(mSubsLoginSection);
    }

    protected void setupListView(ListView listView) {
        // The header is rebuilt before the subclass setup, so on the first call addHeaderView runs
        // before any adapter is set, which older Android versions require.
        setupSubscriptionHeader();
        doSetupListView(listView);        
    }
    
    /**
     * Sub-class need to implement this to have it's unique setup for list view
     * @param listView
     */
    protected abstract void doSetupListView(ListView listView);

    /**
     * Sub-class needs to implement this to have it's own empty text message
     * when there is no issue available 
     */

    protected abstract void setEmptyTextMessage();

    /**
     * Determines whether the subscription header content should be populated.
     * @return
     *            - true if the header content is populated, false to hide the header
     */
    protected boolean shouldPopulateHeaderContent() {
        // Subclasses return false to hide the subscription header entirely.
        return true;
    }

}
