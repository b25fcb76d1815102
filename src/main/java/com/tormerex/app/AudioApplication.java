/*
 * Runs once when the app process starts, before any activity, service or receiver is created, so
 * ConnectionChecker has a context and AudioCacheMap has a download folder.
 */
package com.tormerex.app;

import android.app.Application;

import java.io.File;

/**
 * The application: when the app starts it hands ConnectionChecker its context and sets the
 * folder that audio downloads go to.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectionChecker.setContext(this);
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getPath();
    }
}
