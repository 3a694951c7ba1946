/*
 * Starts SplashActivity from a launcher intent, optionally after powering on a NixSensorStandIn
 * chosen by the sensor system property. If the splash started another activity, MainActivity is
 * built from that intent and becomes the screen reported. The recursive printTexts lists the texts
 * of that screen and of any showing dialog. Both are then drawn into one bitmap and written out as
 * a PNG.
 */
package com.dalsatra.nixpaintPpg;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenvetra.sensorstub.NixSensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does (SplashActivity through its MAIN/LAUNCHER intent) under
 * Robolectric, prints the texts of the screen it reaches and writes it to target/app-start.png.
 * Run it with README's start command; it is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String sensor = System.getProperty("sensor"); // -Dsensor=pro2 or -Dsensor=spectro2: a stand-in sensor lies near the phone
        if (sensor != null) {
            NixSensorStandIn.radioOn();
            // Any value other than "spectro2", such as "pro2", selects PRO2; radioOn() is called
            // before the object is built.
            new NixSensorStandIn("spectro2".equals(sensor) ? NixSensorStandIn.SPECTRO2 : NixSensorStandIn.PRO2, "C0:4E:30:00:01:17");
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.dalsatra.nixpaintPpg", SplashActivity.class.getName());
        Activity activity = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        // Drains pending main-looper tasks, so anything the splash posted has run before its
        // started intent is read back.
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // A null intent means the splash stayed, as on a first start where its questionnaire
        // dialog is showing; the splash is then the screen reported.
        if (next != null) {
            // Only MainActivity is built, whatever component the intent names.
            activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            ShadowLooper.idleMainLooper();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        printTexts(activity.getWindow().getDecorView());
        // The latest dialog may already be dismissed, which is why it is reported and drawn only
        // while isShowing() holds.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: \"" + Shadows.shadowOf((AlertDialog) dialog).getTitle() + "\"");
            printTexts(dialog.getWindow().getDecorView());
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode lets the draw
        // calls below produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // Centres the dialog over the activity: a 1080-wide root and a 900-wide dialog give a
            // shift of (1080 - 900) / 2 = 90 px.
            canvas.translate((root.getWidth() - dialogView.getWidth()) / 2f, (root.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
        }
        // The path is relative to the working directory, so a missing target directory makes the
        // stream fail with FileNotFoundException.
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + png.getAbsolutePath());
    }

    /**
     * Depth-first walk in child order; a view that is not VISIBLE stops the walk there, so nothing
     * under a GONE or INVISIBLE parent is printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; Button extends TextView, so buttons also pass this test and are
        // only labelled differently.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view instanceof Button ? "button" : "text";
            System.out.println("  " + kind + ": " + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
