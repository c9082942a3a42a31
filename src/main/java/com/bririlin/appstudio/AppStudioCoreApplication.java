package com.bririlin.appstudio;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * The application: makes the AppStudio core and initialises it at start.
 */
public class AppStudioCoreApplication extends Application {

    public static AppStudioCoreApplication sInstance;

    /** True when the smallest screen width is under 600dp. */
    public boolean isSmartPhone;
    public int mWidth;
    public int mHeight;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        isSmartPhone = getResources().getConfiguration().smallestScreenWidthDp < 600;
        // On the main thread: initialisation makes a WebView.
        AppStudioCore.getInstance().initializeApplication();
    }

    @Override
    public void onTerminate() {
        AppStudioCore.getInstance().onTerminate();
        super.onTerminate();
    }

    public void initialiseScreenDimensions() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mWidth = size.x;
        mHeight = size.y;
    }

    public AppStudioCore getAppStudioCoreInstance() {
        return new AppStudioCore();
    }
}
