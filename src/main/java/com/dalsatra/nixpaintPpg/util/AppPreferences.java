/*
 * Stores the app's persistent settings in one private SharedPreferences file. Every getter and
 * setter opens that file through prefs, and every write goes through an editor ending in apply,
 * which updates memory at once and saves to disk in the background. The defaults passed to the
 * getters define the fresh-install state: empty strings, a has-sensor state of 0, haptics on,
 * debug and survey off, and the home, share and palette tutorials pending. Values that belong
 * together are written in a single edit so they change together: device address and model, brand
 * and collections, survey answers, and last customer and room.
 */
package com.dalsatra.nixpaintPpg.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvetra.dalsatra_lib.DalsaTraConnection;

import java.util.HashSet;
import java.util.Set;

// The app's settings, kept in its SharedPreferences
public class AppPreferences {
    /**
     * Renaming this file name or any key below makes existing installs lose the stored values,
     * because the old entries stay under the old names.
     */
    private static final String PREFS_NAME = "nix_paint_preferences";

    private static final String KEY_SAVED_DEVICE = "saved_device";
    private static final String KEY_SAVED_MODEL = "saved_model";
    private static final String KEY_HAS_NIX = "has_nix_state";
    private static final String KEY_DEBUG_MODE = "debug_mode";
    private static final String KEY_HAPTIC = "haptic_enabled";
    private static final String KEY_LIBRARY = "library_uid";
    private static final String KEY_BOOKS = "book_uids";
    private static final String KEY_SURVEY_COMPLETED = "survey_completed";
    private static final String KEY_USAGE = "usage_case";
    private static final String KEY_AGE = "age_group";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_LAST_CUSTOMER = "last_customer";
    private static final String KEY_LAST_ROOM = "last_room";
    private static final String KEY_REVIEW_SHOWN = "review_prompt_shown";
    private static final String KEY_SCAN_COUNT = "scan_count";
    private static final String KEY_HOME_TUTORIAL = "tutorial_home";
    private static final String KEY_SWATCH_TUTORIAL = "tutorial_swatch";
    private static final String KEY_SHARE_TUTORIAL = "tutorial_share";
    private static final String KEY_PURCHASE_TUTORIAL = "tutorial_purchase";
    private static final String KEY_PALETTE_TUTORIAL = "tutorial_palette";

    /**
     * Looked up on every call; Android returns the same cached instance for a given name within a
     * process.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Last connected sensor
    public static void saveDevice(Context context, DalsaTraConnection device) {
        // The address is what getSavedDevice returns, and the device name is what getSavedModel
        // later parses back into a model.
        prefs(context).edit()
                .putString(KEY_SAVED_DEVICE, device.getDeviceAddress())
                .putString(KEY_SAVED_MODEL, device.getDeviceName())
                .apply();
    }

    public static String getSavedDevice(Context context) {
        // An empty string means no sensor has been saved.
        return prefs(context).getString(KEY_SAVED_DEVICE, "");
    }

    public static DalsaTraConnection.SensorModel getSavedModel(Context context) {
        // When nothing is saved, null is passed on, so fromName decides the result for a missing
        // model.
        return DalsaTraConnection.SensorModel.fromName(prefs(context).getString(KEY_SAVED_MODEL, null));
    }

    public static void clearSavedDevice(Context context) {
        prefs(context).edit().remove(KEY_SAVED_DEVICE).remove(KEY_SAVED_MODEL).apply();
    }

    // 0 unknown, 1 no sensor, 2 has a sensor
    public static int getHasNixState(Context context) {
        return prefs(context).getInt(KEY_HAS_NIX, 0);
    }

    public static void setHasNixState(Context context, int state) {
        // Any int is stored as given; nothing here limits it to the three documented states.
        prefs(context).edit().putInt(KEY_HAS_NIX, state).apply();
    }

    // Debug mode also shows the delta E of a match
    public static boolean isDebugMode(Context context) {
        return prefs(context).getBoolean(KEY_DEBUG_MODE, false);
    }

    public static void setDebugMode(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_DEBUG_MODE, enabled).apply();
    }

    // Haptic feedback (vibration)
    public static boolean isHapticEnabled(Context context) {
        // Defaults to true, so vibration is on until the user turns it off.
        return prefs(context).getBoolean(KEY_HAPTIC, true);
    }

    public static void setHapticEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_HAPTIC, enabled).apply();
    }

    // The library scanned against: a brand and its selected collections (none selected: the whole brand)
    public static void saveBrandSelection(Context context, String brandName, Set<String> collectionNames) {
        prefs(context).edit()
                .putString(KEY_LIBRARY, brandName)
                .putStringSet(KEY_BOOKS, collectionNames)
                .apply();
    }

    /**
     * An empty string means no brand has been chosen.
     */
    public static String getLibraryUid(Context context) {
        return prefs(context).getString(KEY_LIBRARY, "");
    }

    public static Set<String> getBookUids(Context context) {
        // With nothing saved, a fresh empty set is returned, which reads as the whole brand.
        // Android documents that the returned set must not be modified, so copy it before changing
        // it.
        return prefs(context).getStringSet(KEY_BOOKS, new HashSet<>());
    }

    public static void clearSelectedBrand(Context context) {
        prefs(context).edit().remove(KEY_LIBRARY).remove(KEY_BOOKS).apply();
    }

    // Questionnaire
    public static void saveSurvey(Context context, String age, String gender, String usage) {
        // The completed flag is written in the same edit as the answers, so a completed survey
        // always has its answers stored.
        prefs(context).edit()
                .putString(KEY_AGE, age)
                .putString(KEY_GENDER, gender)
                .putString(KEY_USAGE, usage)
                .putBoolean(KEY_SURVEY_COMPLETED, true)
                .apply();
    }

    public static boolean isSurveyCompleted(Context context) {
        return prefs(context).getBoolean(KEY_SURVEY_COMPLETED, false);
    }

    public static String getUsageCase(Context context) {
        return prefs(context).getString(KEY_USAGE, "");
    }

    public static String getAgeGroup(Context context) {
        return prefs(context).getString(KEY_AGE, "");
    }

    public static String getGender(Context context) {
        return prefs(context).getString(KEY_GENDER, "");
    }

    // Where the last swatch was saved
    public static void saveLastCustomerAndRoom(Context context, String customerName, String roomName) {
        prefs(context).edit()
                .putString(KEY_LAST_CUSTOMER, customerName)
                .putString(KEY_LAST_ROOM, roomName)
                .apply();
    }

    /**
     * Empty until a swatch has been saved with a customer and room.
     */
    public static String getLastCustomer(Context context) {
        return prefs(context).getString(KEY_LAST_CUSTOMER, "");
    }

    public static String getLastRoom(Context context) {
        return prefs(context).getString(KEY_LAST_ROOM, "");
    }

    // Review prompt
    public static boolean isReviewPromptShown(Context context) {
        return prefs(context).getBoolean(KEY_REVIEW_SHOWN, false);
    }

    public static void setReviewPromptShown(Context context, boolean shown) {
        prefs(context).edit().putBoolean(KEY_REVIEW_SHOWN, shown).apply();
    }

    /**
     * Starts at 0 on a fresh install. setScanCount stores whatever count it is given, so counting
     * up is left to the caller.
     */
    public static int getScanCount(Context context) {
        return prefs(context).getInt(KEY_SCAN_COUNT, 0);
    }

    public static void setScanCount(Context context, int count) {
        prefs(context).edit().putInt(KEY_SCAN_COUNT, count).apply();
    }

    // Tutorials: each pending until seen
    public static boolean shouldShowHomeTutorial(Context context) {
        // Defaults to true, so the tutorial shows on first launch until it is set to false.
        return prefs(context).getBoolean(KEY_HOME_TUTORIAL, true);
    }

    public static void setShowHomeTutorial(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_HOME_TUTORIAL, show).apply();
    }

    /**
     * The swatch tutorial has no getter here; this setter and markAllTutorialsSeen only write it.
     */
    public static void setShowSwatchTutorial(Context context, boolean show) {
        prefs(context).edit().putBoolean(KEY_SWATCH_TUTORIAL, show).apply();
    }

    public static boolean isShareTutorialPending(Context context) {
        return prefs(context).getBoolean(KEY_SHARE_TUTORIAL, true);
    }

    /**
     * Passing true makes isShareTutorialPending report the tutorial as due again.
     */
    public static void setShareTutorial(Context context, boolean pending) {
        prefs(context).edit().putBoolean(KEY_SHARE_TUTORIAL, pending).apply();
    }

    public static void setPurchaseTutorial(Context context, boolean pending) {
        prefs(context).edit().putBoolean(KEY_PURCHASE_TUTORIAL, pending).apply();
    }

    public static boolean isPaletteTutorialPending(Context context) {
        return prefs(context).getBoolean(KEY_PALETTE_TUTORIAL, true);
    }

    public static void setPaletteTutorial(Context context, boolean pending) {
        prefs(context).edit().putBoolean(KEY_PALETTE_TUTORIAL, pending).apply();
    }

    /**
     * Writes false for all five tutorial keys in one edit, so every tutorial getter returns false
     * afterwards until a setter turns one back on.
     */
    public static void markAllTutorialsSeen(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_HOME_TUTORIAL, false)
                .putBoolean(KEY_SWATCH_TUTORIAL, false)
                .putBoolean(KEY_SHARE_TUTORIAL, false)
                .putBoolean(KEY_PURCHASE_TUTORIAL, false)
                .putBoolean(KEY_PALETTE_TUTORIAL, false)
                .apply();
    }
}
