/*
 * Drives the first-start questionnaire that SplashActivity shows. Each test builds the splash and
 * idles the main looper until the dialog is up, then reads the dialog back through ShadowDialog.
 * Answers are picked from popup menus by the shared choose helper. The tests then check the intent
 * to MainActivity, the answers stored in AppPreferences and the Firebase Analytics log lines. A
 * further check confirms that a later start skips the dialog.
 */
package com.dalsatra.nixpaintPpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.dalsatra.nixpaintPpg.ui.ScanFragment;
import com.dalsatra.nixpaintPpg.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
        // Participate stays disabled until all three answers are chosen, as the third test walks
        // through step by step.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        // Skip is the negative button: it stores the prefer-not string for all three answers and
        // moves on to MainActivity.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        String preferNot = splash.getString(R.string.questionnaire_prefer_not);
        assertEquals(preferNot, AppPreferences.getUsageCase(splash));
        assertEquals(preferNot, AppPreferences.getAgeGroup(splash));
        assertEquals(preferNot, AppPreferences.getGender(splash));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        ShadowLooper.idleMainLooper();
        // The scan page must be the visible fragment of the MainActivity built from the splash's
        // intent.
        assertTrue(main.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ScanFragment && f.isVisible()));
    }

    @Test
    public void answersChosenBeforeTheScreenIsRecreatedAreTheOnesStored() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        choose(dialog, R.id.customer_button, 1);
        choose(dialog, R.id.room_button, 2);

        // recreate() destroys and rebuilds the splash; the dialog shown afterwards must still hold
        // the earlier choices, checked here on the age field.
        splash.recreate();
        ShadowLooper.idleMainLooper();
        AlertDialog restored = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("35 to 44", ((TextView) restored.findViewById(R.id.room_field)).getText().toString());
        // Only gender is chosen after recreation, so stored usage and age values prove the first
        // two answers survived it.
        choose(restored, R.id.note_button, 0);
        restored.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Interior designer", AppPreferences.getUsageCase(splash.get()));
        assertEquals("35 to 44", AppPreferences.getAgeGroup(splash.get()));
        assertEquals("Female", AppPreferences.getGender(splash.get()));
    }

    /**
     * Clicks the dialog button that opens a popup menu, then calls that menu's item-click listener
     * directly with the item at index. In the usage menu index 1 is "Interior designer"; in the
     * age menu index 2 is "35 to 44"; in the gender menu index 0 is "Female".
     */
    static void choose(AlertDialog dialog, int button, int index) {
        dialog.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(index));
        // Idling lets the dialog update its field and the Participate button before the caller
        // checks them.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void participateStoresAndLogsEachAnswerUnderItsNameAndLaterStartsGoStraightToMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Button participate = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        choose(dialog, R.id.customer_button, 1);
        assertEquals("Interior designer", ((TextView) dialog.findViewById(R.id.customer_field)).getText().toString());
        assertFalse(participate.isEnabled());
        choose(dialog, R.id.room_button, 2);
        assertEquals("35 to 44", ((TextView) dialog.findViewById(R.id.room_field)).getText().toString());
        assertFalse(participate.isEnabled());
        choose(dialog, R.id.note_button, 0);
        assertEquals("Female", ((TextView) dialog.findViewById(R.id.note_field)).getText().toString());
        assertTrue(participate.isEnabled());

        participate.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertFalse(dialog.isShowing());
        assertEquals("Interior designer", AppPreferences.getUsageCase(splash));
        assertEquals("35 to 44", AppPreferences.getAgeGroup(splash));
        assertEquals("Female", AppPreferences.getGender(splash));
        // The user properties are read back from log lines tagged FirebaseAnalytics; containsAll
        // tolerates other lines, and the whole list is the failure message.
        List<String> logged = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(logged.toString(), logged.containsAll(Arrays.asList("setUserProperty usage_case=Interior designer",
                "setUserProperty age_group=35 to 44", "setUserProperty gender=Female")));

        // A second splash in the same test sees the stored answers, so it finishes and starts
        // MainActivity at once.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), Shadows.shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The latest dialog is still the first one, which shows that no new questionnaire was
        // opened.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }
}
