package com.bririlin.appstudio;

/**
 * The application under test: each test is a new process on a device, so the core's statics start
 * empty before the real start runs.
 */
public class TestApplication extends AppStudioCoreApplication {

    @Override
    public void onCreate() {
        AppStudioCore.instance = null;
        AppStudioCore.writableDatabaseHelper = null;
        AppStudioCore.readableDatabaseHelper = null;
        AppStudioCore.writableMarketDatabaseHelper = null;
        AppStudioCore.readableMarketDatabaseHelper = null;
        super.onCreate();
    }
}
