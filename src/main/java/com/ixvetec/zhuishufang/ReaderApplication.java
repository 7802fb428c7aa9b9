/*
 * Stores the running Application in a static field when it is created, so getsInstance can hand it
 * out; it is null before onCreate.
 */
package com.ixvetec.zhuishufang;

import android.app.Application;

public class ReaderApplication extends Application {
    private static ReaderApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static ReaderApplication getsInstance() {
        return sInstance;
    }
}
