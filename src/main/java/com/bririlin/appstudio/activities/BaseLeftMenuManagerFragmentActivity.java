package com.bririlin.appstudio.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.OnCloseLeftMenuListener;
import com.bririlin.appstudio.view.AppStudioLeftMenuView;
import com.bririlin.mobileiq.common.event.Event;
import com.bririlin.mobileiq.common.event.EventCentre;
import com.bririlin.mobileiq.common.event.EventListener;

/**
 * A screen with the left menu drawer over its content. The action bar's home button opens the
 * drawer; the menu closes it before each move.
 */
public abstract class BaseLeftMenuManagerFragmentActivity extends AppStudioActivity implements OnCloseLeftMenuListener {

    protected AppStudioLeftMenuView mLeftMenu;

    private EventListener mLoginListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            handleSubsLoginEvent();
        }
    };

    private EventListener mLogoutListener = new EventListener() {
        @Override
        public void handleEvent(Event event) {
            handleLogout();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayoutId());

        // Inflated against the content frame so the menu has layout params when it sizes itself.
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        mLeftMenu = (AppStudioLeftMenuView) getLayoutInflater().inflate(R.layout.left_menu, content, false);
        mLeftMenu.setVisibility(View.GONE);
        mLeftMenu.setOnCloseLeftMenuListener(this);
        content.addView(mLeftMenu);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.registerEventListener(mLoginListener, "SUBSCRIPTION_LOGIN");
        eventCentre.registerEventListener(mLogoutListener, "SUBSCRIPTION_LOGOUT");
    }

    /**
     * @return the layout of the screen's content; the featured list by default.
     */
    protected int getContentLayoutId() {
        return R.layout.featured_manager_activity;
    }

    /**
     * @return the screen's left menu item: 1 store, 2 bookmark, 3 note, 4 library, 5 featured.
     */
    protected abstract int getMenuIndex();

    @Override
    protected void onResume() {
        super.onResume();
        mLeftMenu.refreshMenuView(getOrientation());
        mLeftMenu.highlightActiveItem(getMenuIndex());
    }

    @Override
    protected void onDestroy() {
        EventCentre eventCentre = AppStudioCore.getEventCentre();
        eventCentre.unregisterEventListener("SUBSCRIPTION_LOGIN", mLoginListener);
        eventCentre.unregisterEventListener("SUBSCRIPTION_LOGOUT", mLogoutListener);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Toggles the drawer.
            mLeftMenu.setVisibility(mLeftMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void notifyCloseLeftMenu() {
        mLeftMenu.setVisibility(View.GONE);
    }

    public ApplicationConfigManager getAppConfigManager() {
        return AppStudioCore.getInstance().getApplicationConfigManager();
    }

    /**
     * Runs on event SUBSCRIPTION_LOGIN.
     */
    public void handleSubsLoginEvent() {
        mLeftMenu.initializeAccount();
    }

    /**
     * Runs on event SUBSCRIPTION_LOGOUT.
     */
    public void handleLogout() {
        mLeftMenu.initializeAccount();
    }
}
