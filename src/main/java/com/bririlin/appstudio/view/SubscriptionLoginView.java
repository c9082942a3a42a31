/*
 * A layout that fills in its inflated prompt text and button once inflation finishes, in the
 * logged-out state. A tap on the button passes this view's context to the core account manager's
 * openAccount. setLoginView can be called again later to bring back that state.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;

/**
 * The subscription header's log-in prompt for local subscribers.
 */
public class SubscriptionLoginView extends LinearLayout {

    public SubscriptionLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The prompt and button are looked up by id, so this must wait until the layout's children
        // exist; in the constructor findViewById would still return null.
        setLoginView();
    }

    /**
     * Puts the view in its logged-out state: a prompt and a log-in button.
     */
    public void setLoginView() {
        ((TextView) findViewById(R.id.subs_login_prompt)).setText(R.string.subscription_login_prompt);
        Button button = (Button) findViewById(R.id.subs_login_button);
        button.setText(R.string.log_in);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStudioCore.getInstance().getAccountManager().openAccount(getContext());
            }
        });
    }
}
