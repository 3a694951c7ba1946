/*
 * Static helpers that the screens share: the Bluetooth and location permissions chosen by the
 * running SDK level, a text colour that contrasts with a background, a percentage drawn over an
 * icon, the visualizer link, keyboard and dialog shortcuts, and plain text built from ColorMatch
 * records for sharing and for the sample order e-mail. The class keeps no mutable state, so each
 * method works only on its arguments and the given Context or Activity. The share text and the
 * order text both read the colour number, name, brand and collection of each ColorMatch. The share
 * text also adds a hex colour converted from the reference Lab.
 */
package com.dalsatra.nixpaintPpg.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenvetra.dalsatra_lib.ColorMath;
import com.zenvetra.dalsatra_lib.Illuminants;
import com.dalsatra.nixpaintPpg.R;
import com.dalsatra.nixpaintPpg.ui.ContactFormFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class NixUiUtils {

    // What a list of colours is being used for
    public enum ScanMode {
        scanning,
        browsingLibrary,
        crossReference
    }

    /**
     * Passed with each request so that the activity's permission-result callback can tell this
     * request's answer from any other.
     */
    public static final int PERMISSION_REQUEST_CODE = 9999;

    /**
     * From API level S, scanning for and connecting to Bluetooth devices need their own runtime
     * permissions, so these are asked for together with fine location. Earlier levels ask only for
     * fine location here.
     */
    private static String[] requiredPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.ACCESS_FINE_LOCATION};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    /**
     * Returns false at the first permission that is not granted and true only when all of them
     * are. The list is rebuilt on each call, so it always matches the running SDK level.
     */
    public static boolean hasRequiredPermissions(Context context) {
        for (String permission : requiredPermissions()) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Returns at once. The user's answer arrives later through the activity's permission-result
     * callback, tagged with PERMISSION_REQUEST_CODE.
     */
    public static void requestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, requiredPermissions(), PERMISSION_REQUEST_CODE);
    }

    // black text on light colours, white text on dark ones
    public static int contrastTextColor(int color) {
        // The weights add up to 1000, so integer division keeps brightness in 0..255. Pure red
        // gives 255*299/1000 = 76, which is below 128, so the text is white. Mid grey
        // (128,128,128) gives exactly 128, which counts as light, so the text is black.
        int brightness = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    // the icon with the percentage written across its middle
    public static Bitmap createPercentOverlay(int percent, Bitmap icon) {
        // Copying leaves the caller's bitmap untouched and gives a mutable ARGB_8888 bitmap, which
        // the Canvas needs as its drawing target.
        Bitmap result = icon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(result.getHeight() / 3f);
        paint.setFakeBoldText(true);
        // The ascent is negative and the descent is positive, so subtracting half their sum moves
        // the baseline down far enough to centre the glyphs vertically. For example, a 90 px icon
        // gets a 30 px text size; with an ascent of -28 and a descent of 7, y = 45 + 10.5 = 55.5.
        float y = result.getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        // Locale.US keeps the digits ASCII whatever the device language is.
        canvas.drawText(String.format(Locale.US, "%d", percent), result.getWidth() / 2f, y, paint);
        return result;
    }

    public static String buildVisualizerUrl(Context context, ArrayList<String> colorNumbers) {
        // The colour numbers are joined with commas into a single "colors" query parameter, which
        // the Uri builder encodes. An empty list gives an empty value.
        return Uri.parse("https://www.maker.example/visualizer/").buildUpon()
                .appendQueryParameter("colors", TextUtils.join(",", colorNumbers))
                .build().toString();
    }

    public static void hideKeyboard(Activity activity) {
        // The decor view's token stands for the whole window, so the keyboard is hidden whichever
        // view inside the window has focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void showDialogFromResources(Context context, int titleId, int messageId) {
        // The OK button has no listener, so pressing it only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    private static String hexColor(ColorMatch color) {
        // The Lab value goes to XYZ and then to sRGB bytes, and both steps use the same white
        // point. Each channel is then printed as two uppercase hex digits.
        short[] rgb = ColorMath.xyzToSrgbBytes(
                ColorMath.labToXyz(color.referenceLab, Illuminants.getWhitePoint(4)),
                Illuminants.getWhitePoint(4));
        return String.format(Locale.US, "#%02X%02X%02X", rgb[0], rgb[1], rgb[2]);
    }

    private static String describe(ColorMatch color) {
        // One share line per colour: number and name, then brand and collection in parentheses,
        // then the hex colour.
        return String.format(Locale.CANADA, "%s %s (%s, %s) %s",
                color.colorNumber, color.colorName, color.brandName, color.collectionName, hexColor(color));
    }

    public static void shareSwatches(Context context, ArrayList<ColorMatch> colors) {
        // Each colour adds one line ending in a newline, so an empty list shares an empty text.
        StringBuilder text = new StringBuilder();
        for (ColorMatch color : colors)
            text.append(describe(color)).append("\n");
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Paint Colors");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
        // The chooser lets the user pick the receiving app. The started intent is the chooser,
        // with the ACTION_SEND intent carried inside it as EXTRA_INTENT.
        context.startActivity(Intent.createChooser(shareIntent, null));
    }

    public static void shareSwatch(Context context, ColorMatch color) {
        // Wraps the single swatch in a mutable one-item list so that it takes the same path as a
        // multi-colour share.
        shareSwatches(context, new ArrayList<>(Collections.singletonList(color)));
    }

    // the body of the sample order e-mail: who orders, then each colour with its sample counts
    public static String buildOrderDetails(ArrayList<ColorMatch> cart, ContactFormFragment.ContactInfo contact) {
        // The contact fields come first in a fixed order, then a blank line and the samples.
        StringBuilder body = new StringBuilder();
        body.append("Name: ").append(contact.firstName).append(" ").append(contact.lastName).append("\n");
        body.append("Company: ").append(contact.company).append("\n");
        body.append("E-mail: ").append(contact.email).append("\n");
        body.append("Phone: ").append(contact.phone).append("\n");
        body.append("Address: ").append(contact.addressLine1).append("\n");
        // The second address line is written only when it is non-empty. Each continuation line
        // starts with nine spaces, the width of "Address: ", so it lines up under the first line.
        if (!contact.addressLine2.isEmpty())
            body.append("         ").append(contact.addressLine2).append("\n");
        body.append("         ").append(contact.city).append(", ").append(contact.state).append(" ")
                .append(contact.postalCode).append("\n");
        body.append("         ").append(contact.country).append("\n");
        body.append("Comment: ").append(contact.comment).append("\n\n");
        body.append("Samples:\n");
        // One line per cart colour with both sample counts. An empty cart leaves only the
        // "Samples:" header.
        for (ColorMatch color : cart) {
            body.append(String.format(Locale.CANADA, "%s %s (%s, %s) - small: %d, large: %d\n",
                    color.colorNumber, color.colorName, color.brandName, color.collectionName,
                    color.smallSampleCount, color.largeSampleCount));
        }
        return body.toString();
    }

    // ask for a rating on the store page
    public static void showReviewPrompt(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Enjoying the app?")
                .setMessage("Please take a moment to rate it.")
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    String packageName = context.getPackageName();
                    try {
                        // The market: scheme opens the installed store app. When no activity
                        // handles it, startActivity throws ActivityNotFoundException, and the
                        // store's web page for the same package is opened instead.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    } catch (ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
