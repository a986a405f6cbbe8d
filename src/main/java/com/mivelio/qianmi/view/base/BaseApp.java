package com.mivelio.qianmi.view.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The Application. getApp() returns its state (BaseApp.App: context and user), not the
 * Application itself: android.content.Context already has a getUser() of its own (hidden API,
 * returning UserHandle), so a Context subclass cannot offer getUser() returning User.
 */
public class BaseApp extends Application {
    private static App mApp;

    public static App getApp() {
        return mApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        mApp = new App(this);
    }

    public static class App {
        private final Context mContext;
        private final User mUser;

        private App(Context context) {
            mContext = context;
            mUser = new User(context);
        }

        /**
         * The application context.
         */
        public Context getContext() {
            return mContext;
        }

        public User getUser() {
            return mUser;
        }

        /**
         * Clears the user and closes the activity.
         */
        public void Logout(Activity activity) {
            mUser.setUserData(null);
            activity.finish();
        }

        /**
         * Clears the user and opens cls; an instance of cls already in the task comes back to the
         * top (screens above it close) and gets the intent through onNewIntent.
         */
        public void Logout(Activity activity, Class<?> cls) {
            mUser.setUserData(null);
            Intent intent = new Intent(activity, cls);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(intent);
        }
    }
}
