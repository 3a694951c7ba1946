package com.dalsatra.nixpaintPpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.dalsatra.nixpaintPpg.ui.ScanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstStartAsksTheQuestionnaireAndSkipOpensTheScanPage() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(splash.getString(R.string.questionnaire_title), Shadows.shadowOf(dialog).getTitle().toString());
        assertEquals(splash.getString(R.string.questionnaire_usage), ((TextView) dialog.findViewById(R.id.customer_heading)).getText().toString());
        assertEquals(splash.getString(R.string.questionnaire_age), ((TextView) dialog.findViewById(R.id.room_heading)).getText().toString());
        assertEquals(splash.getString(R.string.questionnaire_gender), ((TextView) dialog.findViewById(R.id.note_heading)).getText().toString());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(main.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ScanFragment && f.isVisible()));
    }
}
