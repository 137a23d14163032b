package com.lordera.radioapp.activities;

import android.app.Application;

/**
 * The app's Application; getInstance() returns the running instance.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
