/*
 * Sends the app's usage events to Firebase Analytics. Each public method packs its arguments into
 * a Bundle of named parameters and passes it to logEvent on the FirebaseAnalytics instance the
 * caller supplies. Events about one color build their bundle with colorParams, so they carry the
 * same five color fields. Lists are flattened into one comma-joined string. The class holds no
 * state, so its methods can be called in any order; logSurvey also sets user properties.
 */
package com.dalsatra.nixpaintPpg.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

// The app's analytics events, sent through Firebase Analytics
public class AnalyticsLogger {

    /**
     * Puts the five descriptive fields of a color into a new bundle; callers add their
     * event-specific values to the returned bundle before logging it.
     */
    private static Bundle colorParams(ColorMatch color) {
        Bundle params = new Bundle();
        params.putString("color_number", color.colorNumber);
        params.putString("color_name", color.colorName);
        params.putString("brand_name", color.brandName);
        params.putString("collection_name", color.collectionName);
        params.putString("source", color.source);
        return params;
    }

    /**
     * Joins the color numbers in list order, e.g. colors numbered 1200 and 3400 give "1200,3400";
     * an empty list gives an empty string.
     */
    private static String colorNumbers(ArrayList<ColorMatch> colors) {
        ArrayList<String> numbers = new ArrayList<>();
        for (ColorMatch color : colors)
            numbers.add(color.colorNumber);
        return TextUtils.join(",", numbers);
    }

    public static void logMessage(FirebaseAnalytics analytics, int type) {
        Bundle params = new Bundle();
        params.putInt("message_type", type);
        analytics.logEvent("sensor_message", params);
    }

    public static void logConnection(Context context, FirebaseAnalytics analytics, String softwareRevision) {
        Bundle params = new Bundle();
        params.putString("software_revision", softwareRevision);
        analytics.logEvent("sensor_connected", params);
    }

    /**
     * Expects an array of at least three values, read as L, a and b in that order.
     */
    public static void logScan(Context context, FirebaseAnalytics analytics, double[] lab) {
        Bundle params = new Bundle();
        params.putDouble("lab_l", lab[0]);
        params.putDouble("lab_a", lab[1]);
        params.putDouble("lab_b", lab[2]);
        analytics.logEvent("color_scanned", params);
    }

    public static void logMatchSelected(Context context, FirebaseAnalytics analytics, ColorMatch match) {
        Bundle params = colorParams(match);
        params.putDouble("delta_e", match.deltaE);
        analytics.logEvent("match_selected", params);
    }

    /**
     * The color fields describe the chosen match, and only the number and brand of the base color
     * are added under base_ keys.
     */
    public static void logSelection(Context context, FirebaseAnalytics analytics, ColorMatch base, ColorMatch match) {
        Bundle params = colorParams(match);
        params.putString("base_color_number", base.colorNumber);
        params.putString("base_brand_name", base.brandName);
        params.putDouble("delta_e", match.deltaE);
        analytics.logEvent("cross_reference_selected", params);
    }

    public static void logSaveSwatch(Context context, FirebaseAnalytics analytics, ColorMatch color) {
        analytics.logEvent("swatch_saved", colorParams(color));
    }

    public static void logShare(Context context, FirebaseAnalytics analytics, ColorMatch color) {
        analytics.logEvent("color_shared", colorParams(color));
    }

    /**
     * The count goes alongside the joined numbers, so an empty list logs an empty string with a
     * count of 0.
     */
    public static void logShare(Context context, FirebaseAnalytics analytics, ArrayList<ColorMatch> colors) {
        Bundle params = new Bundle();
        params.putString("color_numbers", colorNumbers(colors));
        params.putInt("color_count", colors.size());
        analytics.logEvent("colors_shared", params);
    }

    public static void logScheme(Context context, FirebaseAnalytics analytics, ColorMatch color) {
        analytics.logEvent("scheme_requested", colorParams(color));
    }

    public static void logVisualize(Context context, FirebaseAnalytics analytics, ArrayList<String> colorNumbers) {
        Bundle params = new Bundle();
        params.putString("color_numbers", TextUtils.join(",", colorNumbers));
        analytics.logEvent("visualize", params);
    }

    /**
     * The event name comes from the caller, so one method serves several brand and collection
     * screens.
     */
    public static void logBrandCollectionSelected(Context context, FirebaseAnalytics analytics, String brandName, String collectionName, String eventName) {
        Bundle params = new Bundle();
        params.putString("brand_name", brandName);
        params.putString("collection_name", collectionName);
        analytics.logEvent(eventName, params);
    }

    /**
     * The brand is read from the first flag's label, so the list must hold at least one flag. Only
     * the codes of enabled flags are joined, and with none enabled collection_name is an empty
     * string.
     */
    public static void logCollectionsConfirmed(Context context, FirebaseAnalytics analytics, ArrayList<NamedFlag> collections, String eventName) {
        ArrayList<String> selected = new ArrayList<>();
        for (NamedFlag flag : collections) {
            if (flag.enabled)
                selected.add(flag.code);
        }
        Bundle params = new Bundle();
        params.putString("brand_name", collections.get(0).label);
        params.putString("collection_name", TextUtils.join(",", selected));
        analytics.logEvent(eventName, params);
    }

    /**
     * The answers are set as user properties, which Firebase attaches to later events, and are
     * also logged once as the parameters of survey_completed.
     */
    public static void logSurvey(FirebaseAnalytics analytics, String age, String gender, String usage) {
        analytics.setUserProperty("usage_case", usage);
        analytics.setUserProperty("age_group", age);
        analytics.setUserProperty("gender", gender);
        Bundle params = new Bundle();
        params.putString("usage_case", usage);
        params.putString("age_group", age);
        params.putString("gender", gender);
        analytics.logEvent("survey_completed", params);
    }
}
