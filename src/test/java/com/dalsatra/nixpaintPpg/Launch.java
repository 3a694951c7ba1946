package com.dalsatra.nixpaintPpg;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dalsatra.nixpaintPpg.provider.InteriorDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

/**
 * Starts the app as the launcher does: SplashActivity (skipping the questionnaire if it asks), then the
 * MainActivity it opens. Each test runs in a fresh app: robolectric.properties names FreshDatabaseApp.
 */
public final class Launch {

    private Launch() {
    }

    /** A fresh app: drops the database helper an earlier test left behind, so this app opens its own database. */
    public static class FreshDatabaseApp extends Application {
        @Override
        protected void attachBaseContext(Context base) {
            super.attachBaseContext(base);
            try {
                // The static "instance" field keeps the helper across apps in one JVM. It is
                // closed before it is cleared, so no earlier connection stays open.
                Field instance = InteriorDatabase.class.getDeclaredField("instance");
                instance.setAccessible(true);
                if (instance.get(null) != null) ((InteriorDatabase) instance.get(null)).close();
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The app's database once its start-up import has finished. */
    static InteriorDatabase database() throws InterruptedException {
        InteriorDatabase db = InteriorDatabase.getInstance(RuntimeEnvironment.getApplication());
        // This waits at most 500 rounds of 10 ms. It stops at once while HeldImportApp holds
        // tasks, since the import then runs only when the test runs it.
        for (int i = 0; i < 500 && db.importing && LibraryJobsTest.HeldImportApp.held.isEmpty(); i++) {
            Thread.sleep(10);
            // Idling the main looper delivers the import's main-thread callbacks that clear
            // importing.
            ShadowLooper.idleMainLooper();
        }
        return db;
    }

    public static ActivityController<MainActivity> start() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowLooper.idleMainLooper();
        // A splash that is still open is showing the questionnaire; its negative button skips it.
        if (!splash.isFinishing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        // MainActivity is built from the intent the splash started, so it gets whatever that
        // intent carries.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        return main;
    }
}
