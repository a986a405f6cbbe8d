// The app's start: Robolectric stands in for the phone, the host program that runs the app.
package com.mivelio.qianmi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.ApiServer;

/**
 * The app's start under Robolectric, its host: resolves the launcher activity from the manifest, starts it with
 * BaseApp as the application, lets the main looper run, follows the screens it opens and prints the one showing
 * with its texts. The app runs twice: the first run shows the guide, the next one the main screen.
 * Uses the server named by -Dqianmi.site, or starts the stub server itself when the setting is absent.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ApiServer own = System.getProperty("qianmi.site") == null ? ApiServer.start(0) : null;
        Configs.setWebUrl(own == null ? null : "http://127.0.0.1:" + own.port());
        System.out.println("site: " + Configs.getWebUrl());
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (String run : new String[] {"first run", "next run"}) {
            Activity activity = follow(launch);
            System.out.println("== " + run + ": " + activity.getClass().getSimpleName() + " ==");
            printTexts(activity.getWindow().getDecorView());
        }
        if (own != null) own.stop();
    }

    /** Starts the intent's activity and each activity it opens in turn; returns the last one. */
    private static Activity follow(Intent intent) throws Exception {
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        while (true) {
            Intent next = null;
            for (int i = 0; i < 30 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(30);
                next = shadowOf(activity).getNextStartedActivity();
            }
            if (next == null) return activity;
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
