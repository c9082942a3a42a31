/*
 * Builds and drives the slide-out navigation menu: after inflation it looks up its section views,
 * shows or hides them from app-wide flags (single issue, multi-publication, bookmark, note, login)
 * and attaches click listeners. Hosts call refreshMenuView to fill the currently reading, account
 * and browse rows, highlightActiveItem to record and color the screen they represent, and
 * setOnCloseLeftMenuListener to receive close requests. Each navigation click except privacy
 * policy first asks the listener to close the drawer, then posts the launch
 * CLOSE_DRAWER_ANIMATION_TIME milliseconds later on this view's queue. Store, bookmark, note,
 * library and featured clicks compare against the index stored by highlightActiveItem so the
 * current screen is not reopened.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.activities.DownloadedActivity;
import com.bririlin.appstudio.activities.FeaturedManagerActivity;
import com.bririlin.appstudio.activities.StoreActivity;
import com.bririlin.appstudio.activities.TabletNoteActivity;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.PageProperties;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.theme.ThemedLinearLayout;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.Constants;
import com.bririlin.appstudio.util.OnCloseLeftMenuListener;
import com.bririlin.appstudio.util.PublicationInfo;
import com.bririlin.appstudio.util.QASUtility;
import com.bririlin.appstudio.util.subscription.AccountManager;

/**
 * Left menu in all activity, when sliding from left to right is handled
 * Different button clicks is handled here, changing current activity accordingly
 */
public class AppStudioLeftMenuView extends ThemedLinearLayout {
    /**
     * Delay in milliseconds between requesting the drawer close and launching the target, shared
     * by every postDelayed call below so the close can run before the next screen appears.
     */
    public static final int CLOSE_DRAWER_ANIMATION_TIME = 500;

    /**
     * Thumbnail URL of the last viewed issue, set by initializeCurrentReading; stays null until an
     * issue is found and is not cleared by dismissCurrentReadingSection, so onWindowFocusChanged
     * keeps requesting it.
     */
    private String mImageUrl;

    /**
     * Set by highlightActiveItem; its default 0 matches none of the indexes 1 to 5 checked by the
     * open methods, so until it is set every item click launches its screen.
     */
    private int mCurrentPageIndex;

    /**
     * Intent extra carrying a configuration id: the clicked publication's id from openPublication,
     * and the host StoreActivity's id from openLibrary in multi-publication mode.
     */
    public static final String EXTRA_KEY_CONFIG_ID = "EXTRA_KEY_CONFIG_ID";

    /**
     * Left menu item views
     */
    private RelativeLayout mCurrentReadingSection;
    private RelativeLayout mBrowseSection;
    private RelativeLayout mFeaturedSection;
    private RelativeLayout mStoreSection;
    private RelativeLayout mBookmarkSection;
    private RelativeLayout mNoteSection;
    private RelativeLayout mLibrarySection;

    protected TextView mAccountTextView;

    /**
     * closeLeftMenu checks this for null, but openPageView and openPublication call it directly,
     * so it must be set before the currently reading or browse rows can be clicked.
     */
    protected OnCloseLeftMenuListener mCloseMenuListener;

    public AppStudioLeftMenuView(Context context) {
        super(context);
    }

    public AppStudioLeftMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppStudioLeftMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Runs on both focus gain and loss because hasWindowFocus is not checked; the image is
        // only requested once initializeCurrentReading has recorded a URL.
        if (mImageUrl != null) {
            FeaturedItemImageView featuredItemImageView = (FeaturedItemImageView) findViewById(R.id.current_issue_image);
            AppStudioCore.getInstance().getImageDownloader().download(featuredItemImageView, new String[] { mImageUrl });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child views exist only after inflation finishes, so initializeView runs here; earlier,
        // its findViewById calls would return null.
        initializeView();
    }

    public void initializeView() {
        mCurrentReadingSection = (RelativeLayout) findViewById(R.id.current_reading_section);
        mBrowseSection = (RelativeLayout) findViewById(R.id.browse_section);
        mFeaturedSection = (RelativeLayout) findViewById(R.id.featured_section);
        mStoreSection = (RelativeLayout) findViewById(R.id.store_section);
        mBookmarkSection = (RelativeLayout) findViewById(R.id.bookmark_section);
        mNoteSection = (RelativeLayout) findViewById(R.id.note_section);
        mLibrarySection = (RelativeLayout) findViewById(R.id.library_section);
        final RelativeLayout accountSection = (RelativeLayout) findViewById(R.id.account_section);
        final RelativeLayout settingSection = (RelativeLayout) findViewById(R.id.setting_section);
        mAccountTextView = (TextView) findViewById(R.id.account_text);
        mAccountTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        final RelativeLayout privacyPolicySection = (RelativeLayout) findViewById(R.id.privacy_policy_section);

        AppStudioCore appStudioCore = AppStudioCore.getInstance();

        // Browse and featured start hidden and are shown only in the multi-publication branch;
        // initializeBrowse may hide browse again when there is no last viewed publication.
        mBrowseSection.setVisibility(GONE);
        mFeaturedSection.setVisibility(GONE);
        // The else-if gives single-issue mode precedence, so a single-issue app never reaches the
        // multi-publication setup even if that is enabled.
        if (Constants.SINGLE_ISSUE_APP) {
            // configure left navigation for single issue magazine
            mCurrentReadingSection.setVisibility(View.GONE);
            mStoreSection.setVisibility(GONE);
            mLibrarySection.setVisibility(GONE);
            findViewById(R.id.store_divider).setVisibility(GONE);
            findViewById(R.id.browse_divider).setVisibility(GONE);
            findViewById(R.id.notes_divider).setVisibility(View.GONE);
        } else if (appStudioCore.enabledMultiPub()) {
            // configure left navigation for multipub
            if (getContext() instanceof StoreActivity) {
                mLibrarySection.setVisibility(VISIBLE);
                findViewById(R.id.notes_divider).setVisibility(VISIBLE);
            } else {
                mLibrarySection.setVisibility(GONE);
                findViewById(R.id.notes_divider).setVisibility(GONE);
            }
            mFeaturedSection.setVisibility(VISIBLE);
            mStoreSection.setVisibility(GONE);
            mBrowseSection.setVisibility(VISIBLE);
        }

        // These feature checks run after the mode branches and can hide what they showed. Example:
        // in multi-publication mode inside StoreActivity with notes disabled, notes_divider is
        // made VISIBLE above and then GONE again below.
        if (Constants.SINGLE_ISSUE_APP || !isBookmarkEnabled()) {
            mBookmarkSection.setVisibility(View.GONE);
            findViewById(R.id.bookmark_divider).setVisibility(View.GONE);
        }

        if (Constants.SINGLE_ISSUE_APP || !isNoteEnabled()) {
            mNoteSection.setVisibility(View.GONE);
            findViewById(R.id.notes_divider).setVisibility(View.GONE);
        }

        if (Constants.SINGLE_ISSUE_APP || !isLoginEnabled()) {
            accountSection.setVisibility(View.GONE);
            findViewById(R.id.account_divider).setVisibility(View.GONE);
        }

        // Listeners are attached whether or not a section is visible; the browse and currently
        // reading listeners are attached later, in initializeBrowse and initializeCurrentReading.
        mFeaturedSection.setOnClickListener(featuredClickListener);
        mStoreSection.setOnClickListener(storeClickListener);
        mBookmarkSection.setOnClickListener(bookmarkClickListener);
        mNoteSection.setOnClickListener(noteClickListener);
        mLibrarySection.setOnClickListener(libraryClickListener);

        // configure account section
        accountSection.setOnClickListener(accountClickListener);

        // configure settings section
        settingSection.setOnClickListener(settingClickListener);

        // configure privacy policy section
        privacyPolicySection.setOnClickListener(privacyPolicyClickListener);

        // configure width of left menu view
        configureWidth();
    }

    /**
     * Public and overridable, like the bookmark and note checks, so a subclass can change which
     * sections initializeView hides.
     */
    public boolean isLoginEnabled() {
        return AppStudioCore.getInstance().isAppStudioApp() || Constants.ENABLE_STANDARD_SUBSCRIPTION;
    }

    public void configureWidth() {
        // configure left menu view width size, which is proportional to screen size
        AppStudioCore appStudioCore = AppStudioCore.getInstance();
        // Only smartphones in portrait get a computed width; tablets and landscape keep the width
        // from the layout. Example: a device width of 1080 gives 864, and 1081 gives 864.8,
        // truncated to 864.
        if (appStudioCore.isSmartPhone()) {
            if (isPortrait()) {
                int width = (int) (appStudioCore.getDeviceWidth() * 0.80);
                // Needs layout params to be already assigned to this view. A view inflated as a
                // child gets them only after onFinishInflate, so then this runs again once attached.
                ViewGroup.LayoutParams lp = getLayoutParams();
                if (lp == null) {
                    // If the params are still missing when the posted retry runs, it posts again,
                    // so retries continue until the view has been attached to a parent.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            configureWidth();
                        }
                    });
                    return;
                }
                // Changing the existing params object keeps its other fields, and setLayoutParams
                // asks for a new layout pass so the new width takes effect.
                lp.width = width;
                setLayoutParams(lp);
            }
        }
    }

    public boolean isBookmarkEnabled() {
        return Constants.ENABLE_BOOKMARK;
    }

    public boolean isNoteEnabled() {
        return Constants.ENABLE_TABLET_NOTE;
    }

    /**
     * Anything PageOrientation does not map to PORTRAIT counts as not portrait, so configureWidth
     * leaves the width alone in that case.
     */
    protected boolean isPortrait() {
        PageOrientation pageOrientation = PageOrientation.getPageOrientation(getResources().getConfiguration().orientation);
        return pageOrientation == PageOrientation.PORTRAIT;
    }

    /**
     * Each call rebuilds one row from current state and the rows do not depend on each other, so
     * hosts can call this whenever that state may have changed.
     */
    public void refreshMenuView(PageOrientation pageOrientation) {
        initializeCurrentReading(pageOrientation);
        initializeAccount();
        initializeBrowse();
    }

    public void initializeCurrentReading(PageOrientation pageOrientation) {
        // A static flag on AppStudioCore gates the row; when it is false, or no last viewed issue
        // is available, the row is hidden.
        if (AppStudioCore.mShouldCurrentlyReadingVisible) {
            Issue lastViewIssue = AppStudioCore.getInstance().getApplicationConfigManager().getAvailableLastViewedIssue(getContext());
            if (lastViewIssue != null) {
                mCurrentReadingSection.setVisibility(VISIBLE);
                // Only stored here; the download into current_issue_image happens in
                // onWindowFocusChanged.
                mImageUrl = lastViewIssue.getPortraitThumbnailImageUrl();

                // Configure 'currently reading' title
                SpannableString currentlyReading = new SpannableString(getResources().getString(R.string.currently_reading));

                // Configure issue name
                SpannableString issueTitle = new SpannableString(' ' + lastViewIssue.getTitle());
                TextView currentInfoText = (TextView) findViewById(R.id.current_reading_text);
                currentInfoText.setText(TextUtils.concat(currentlyReading, issueTitle));
                // Keeps a long issue title on one line so the row height stays fixed.
                currentInfoText.setSingleLine();

                // Set click listener and identifier of the last viewed issue
                mCurrentReadingSection.setOnClickListener(currentReadingClickListener);
                // The tag carries the issue identifier; currentReadingClickListener casts it back
                // to String, so it must remain a String.
                mCurrentReadingSection.setTag(lastViewIssue.getIdentifier());

            } else {
                dismissCurrentReadingSection();
            }
        } else {
            dismissCurrentReadingSection();
        }
    }

    public void initializeBrowse() {
        if (AppStudioCore.getInstance().enabledMultiPub()) {
            // Browse appears only in multi-publication mode when a last viewed publication exists;
            // otherwise both branches hide it.
            PublicationInfo lastVisitedPub = AppStudioCore.getInstance().getApplicationConfigManager().getLastViewedPublicationInfo();
            if (lastVisitedPub != null) {
                mBrowseSection.setVisibility(VISIBLE);

                // Configure 'browse' title
                SpannableString browse = new SpannableString(getResources().getString(R.string.browse));

                // Configure publication name
                SpannableString pubTitle = new SpannableString(' ' + lastVisitedPub.displayName);
                TextView currentPubText = (TextView) findViewById(R.id.browse_text);
                currentPubText.setText(TextUtils.concat(browse, pubTitle));

                // set click listener and configurationId to last visited publication(application configuration)
                mBrowseSection.setOnClickListener(currentPublicationClickListener);
                // currentPublicationClickListener casts this tag to Long and unboxes it into
                // openPublication, so the stored id must box to a Long.
                mBrowseSection.setTag(lastVisitedPub.id);

            } else {
                mBrowseSection.setVisibility(GONE);
            }
        } else {
            mBrowseSection.setVisibility(GONE);
        }
    }

    public void initializeAccount() {
        AccountManager subscriptionManager = AppStudioCore.getInstance().getAccountManager();
        // Logged in, the row shows the email, three spaces, then the log-out label; logged out, it
        // shows only the log-in label, replacing any earlier text.
        if (subscriptionManager.isLogin()) {
            Spannable logOutText = new SpannableString(getResources().getString(R.string.log_out));
            // The span covers the log-out text from 0 to its full length in a fixed color;
            // EXCLUSIVE_EXCLUSIVE stops the span from growing over text inserted at either edge.
            logOutText.setSpan(new ForegroundColorSpan(Color.parseColor("#42C0FB")), 0, logOutText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            SpannableString accountString = new SpannableString(subscriptionManager.getAccountEmail() + "   ");
            mAccountTextView.setText(TextUtils.concat(accountString, logOutText));
        } else {
            SpannableString logInString = new SpannableString(getResources().getString(R.string.log_in));
            mAccountTextView.setText(logInString);
        }
    }

    public void dismissCurrentReadingSection() {
        // Only hides the row; mImageUrl and the row's tag keep their last values.
        mCurrentReadingSection.setVisibility(View.GONE);
    }


    /**
     * Each listener only delegates to a public open method, so a subclass changes click behavior
     * by overriding that method.
     */
    protected OnClickListener featuredClickListener = new OnClickListener() {
        public void onClick(View v) {
            openFeaturedPage();
        }
    };

    protected OnClickListener storeClickListener = new OnClickListener() {
        public void onClick(View v) {
            openStore();
        }
    };

    protected OnClickListener bookmarkClickListener = new OnClickListener() {
        public void onClick(View v) {
            openBookmark();
        }
    };

    protected OnClickListener noteClickListener = new OnClickListener() {
        public void onClick(View v) {
            openNote();
        }
    };

    protected OnClickListener libraryClickListener = new OnClickListener() {
        public void onClick(View v) {
            openLibrary();
        }
    };

    protected OnClickListener accountClickListener = new OnClickListener() {
        public void onClick(View v) {
            openAccount();
        }
    };

    protected OnClickListener settingClickListener = new OnClickListener() {
        public void onClick(View v) {
            openSetting();
        }
    };

    protected OnClickListener privacyPolicyClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Unlike the other items this does not close the drawer or delay: it opens the privacy
            // link resource at once, then tracks the page view only when analytics are enabled.
            QASUtility.showLink(getContext(), getResources().getString(R.string.privacy_link));

            if (AppStudioGATracker.isGAEnabled()) {
                AppStudioCore.getInstance().getGATracker().trackPrivacyPage();
            }
        }
    };

    protected OnClickListener currentReadingClickListener = new OnClickListener() {
        public void onClick(final View v) {
            openPageView((String) v.getTag());
        }
    };

    protected OnClickListener currentPublicationClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            openPublication((Long) v.getTag());
        }
    };

    /********* Event Handlers *******/
    public void openFeaturedPage() {
        // The close is requested before the self-check, so clicking the current screen's item just
        // closes the drawer.
        closeLeftMenu();

        // no need to open self
        if (mCurrentPageIndex == 5)
            return;

        // open featured page
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the activity in
                // the task forward instead of stacking a new one; the fade override must follow
                // startActivity directly and needs an Activity context.
                Intent i = new Intent(getContext(), FeaturedManagerActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(i);
                ((Activity) getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openStore() {
        closeLeftMenu();

        // no need to open self
        if (mCurrentPageIndex == 1)
            return;

        // open store
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The store target comes from AppStudioCore, so the issue manager screen is chosen
                // by configuration.
                Class<?> activityToOpen = AppStudioCore.getInstance().getIssueManagerActivityClass();
                Intent i = new Intent(getContext(), activityToOpen);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(i);
                ((Activity) getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openBookmark() {
        closeLeftMenu();

        // no need to open self
        if (mCurrentPageIndex == 2)
            return;

        // open bookmarks
        postDelayed(new Runnable() {
            @Override
            public void run() {
                AppStudioCore appStudioCore = AppStudioCore.getInstance();
                // The bookmark screen class also comes from AppStudioCore rather than being fixed
                // here.
                Intent i = new Intent(getContext(), appStudioCore.getBookmarkActivityClass());
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(i);
                startTransitionAnimation();
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openNote() {
        closeLeftMenu();

        // no need to open self
        if (mCurrentPageIndex == 3) {
            return;
        }

        // open notes
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getContext(), TabletNoteActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(i);
                startTransitionAnimation();
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openLibrary() {
        closeLeftMenu();

        // no need to open self
        if (mCurrentPageIndex == 4) {
            return;
        }

        postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(getContext(), DownloadedActivity.class);
                // In multi-publication mode the cast to StoreActivity holds only when the host is
                // a StoreActivity, the only case in which initializeView shows the library row in
                // that mode.
                if (AppStudioCore.getInstance().enabledMultiPub()) {
                    i.putExtra(EXTRA_KEY_CONFIG_ID, ((StoreActivity) getContext()).getApplicationConfigId());
                }
                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getContext().startActivity(i);
                startTransitionAnimation();
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openAccount() {
        closeLeftMenu();

        // No self-check here: the account manager decides what to open, whether login or account
        // management, after the delay.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                AppStudioCore.getInstance().getAccountManager().openAccount(getContext());
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openSetting() {
        closeLeftMenu();

        // open Settings
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // No intent flags are set, unlike the other screens, so launching settings is not
                // a reorder to the front.
                Class settingsActivityClass = AppStudioCore.getInstance().getSettingsActivityClass();
                Intent i = new Intent(getContext(), settingsActivityClass);
                getContext().startActivity(i);
                startTransitionAnimation();
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void closeLeftMenu() {
        // A missing listener means nothing closes the drawer, but the open methods still launch
        // their target after the delay.
        if (mCloseMenuListener != null) {
            mCloseMenuListener.notifyCloseLeftMenu();
        }
    }

    /**
     * Must run right after startActivity to apply to that transition, and throws
     * ClassCastException if the menu is hosted in a non-Activity context.
     */
    public void startTransitionAnimation() {
        ((Activity) getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void openPageView(final String identifier) {
        mCloseMenuListener.notifyCloseLeftMenu();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The issue-opened event is tracked inside the acceleration callback, whatever
                // isAbleToAccelerate is, and only when analytics are enabled.
                AppStudioCore.getInstance().startPageViewActivity((Activity) getContext(), identifier, new PageProperties.AccelerationCallback() {
                    @Override
                    public void notifyAcceleration(boolean isAbleToAccelerate) {
                        if (AppStudioGATracker.isGAEnabled()) {
                            // Track when issue has been opened
                            AppStudioCore.getInstance().getGATracker().trackIssueOpenedEvent(identifier);
                        }
                    }
                });
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void openPublication(final long configId) {
        mCloseMenuListener.notifyCloseLeftMenu();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                Class<?> activityToOpen = AppStudioCore.getInstance().getIssueManagerActivityClass();
                Intent i = new Intent(getContext(), activityToOpen);
                i.putExtra(EXTRA_KEY_CONFIG_ID, configId);
                // Unlike openStore, this passes the publication's configuration id and uses
                // FLAG_ACTIVITY_NEW_TASK instead of REORDER_TO_FRONT.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
                ((Activity) getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }, CLOSE_DRAWER_ANIMATION_TIME);
    }

    public void highlightActiveItem(int index) {

        // Stored before the theme check, so self-open skipping works even when the theme supplies
        // no highlight color.
        mCurrentPageIndex = index;

        // determine if the theme will be applied
        final int activeColor = ThemeManager.getColorInt(9);
        // A theme color of 0 means no highlight: the method returns without coloring anything.
        // Indexes outside 1 to 5 are stored but color nothing, and earlier highlights are never
        // reset.
        if (activeColor == 0) {
            return;
        }

        // 1 store, 2 bookmark, 3 note, 4 library, 5 featured
        switch (index) {
            case 1:
                setPressedState((ImageView) findViewById(R.id.store_image), (TextView) findViewById(R.id.store_text));
                mStoreSection.setBackgroundColor(activeColor);
                break;
            case 2:
                setPressedState((ImageView) findViewById(R.id.bookmark_image), (TextView) findViewById(R.id.bookmark_text));
                mBookmarkSection.setBackgroundColor(activeColor);
                break;
            case 3:
                setPressedState((ImageView)findViewById(R.id.note_image), (TextView)findViewById(R.id.note_text));
                mNoteSection.setBackgroundColor(activeColor);
                break;
            case 4:
                setPressedState((ImageView) findViewById(R.id.library_image), (TextView) findViewById(R.id.library_text));
                mLibrarySection.setBackgroundColor(activeColor);
                break;
            case 5:
                setPressedState((ImageView) findViewById(R.id.featured_image), (TextView) findViewById(R.id.featured_text));
                mFeaturedSection.setBackgroundColor(activeColor);
                break;
        }
    }

    public void setPressedState(ImageView imageView, TextView textView) {

        int leftMenuTextPressedColor = ThemeManager.getColorInt(8);
        // A pressed color of 0 leaves the icon and text unchanged; otherwise the same color tints
        // the text and filters the icon.
        if (leftMenuTextPressedColor == 0)
            return;

        textView.setTextColor(leftMenuTextPressedColor);
        imageView.setColorFilter(leftMenuTextPressedColor);
    }

    public void setOnCloseLeftMenuListener(OnCloseLeftMenuListener listener) {
        mCloseMenuListener = listener;
    }
}
