/*
 * Initializes ActiveAndroid once when the app process starts, before any activity is created.
 */
package com.gallavik.eventtialeads;

import android.app.Application;

import com.activeandroid.ActiveAndroid;

public class MyApplication extends Application {




    @Override
    public void onCreate() {
        ActiveAndroid.initialize(this);
        super.onCreate();

    }
}
