/*
 * Builds Google Analytics event hits for device connections, colour scans and spectrum scans, and
 * sends each through the caller's Tracker. Every event uses the string resource
 * ResourceIds.sdkUuid as its category and a comma-separated label of readings and device details.
 * Small helpers unpack a two-byte little-endian payload into a Short and split a short into its
 * bytes.
 */
package com.zenvetra.dalsatra_lib;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class AnalyticsEvents {
    static Short extra(byte[] payload) {
        // Returns null unless the payload holds exactly one little-endian short.
        Short extra = null;
        if( payload != null && payload.length==2) {
            // Byte 0 is the low byte, so {0x34, 0x12} gives 0x1234, which is 4660.
            extra = (Short)ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getShort();
        }
        return extra;
    }

    private static String getUuid(Context context) {
        return context.getString(ResourceIds.sdkUuid);
    }

    static void sendDeviceConnected(Context context, Tracker tracker, DalsaTraConnection connection) {
        String uuid = getUuid(context);
        String model = connection.getSensorModelKey();
        // The label fields are model key, serial and device id, joined by commas in that order.
        String label = String.format(Locale.CANADA, "%s,%s,%s",  model, connection.getSerial(), connection.getDeviceId());

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setAction("device_connected");
        builder.setCategory(uuid);
        builder.setLabel(label);
        tracker.send(builder.build());
    }

    static void sendColorScanned(Context context, Tracker tracker, ColorMeasurement data, DalsaTraDevice device) {
        String uuid = getUuid(context);
        double[] lab = data.getColorValues();
        // The fixed locale keeps the decimal format of the Lab values the same on every device,
        // and %04X pads the exposure code to four uppercase hex digits, so 26 prints as 001A.
        String label = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s", lab[0], lab[1],lab[2],data.exposureCode, device.getSensorModelKey());

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setAction("color_scanned");
        builder.setCategory(uuid);
        builder.setLabel(label);
        builder.setValue(data.exposureCode);
        tracker.send(builder.build());
    }

    static void sendSpectrumScanned(Context context, Tracker tracker, SpectrumData data, SpectroDevice device) {
        String uuid = getUuid(context);
        // D50 with the CIE1931 observer maps to index 4, so the label shows 0004 and the event
        // value is 4.
        int obsIll = Illuminants.indexOf(Illuminants.Illuminant.D50, Illuminants.Observer.CIE1931);
        double[] lab = data.getLab( obsIll );
        String label = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s,%d", lab[0], lab[1],lab[2],obsIll, device.getSensorModelKey(), device.getScanCount());

        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        builder.setAction("spectrum_scanned");
        builder.setCategory(uuid);
        builder.setLabel(label);
        builder.setValue(obsIll);
        tracker.send(builder.build());
    }

    /**
     * Returns true for every context and prompt, and neither argument is read.
     */
    static boolean isSendAllowed(Context context, String prompt) {
        return true;
    }

    static boolean isTrackingAllowed(Context context, String prompt) {
        return true;
    }

    static byte lowByte(short value) {
        return (byte)( value & 0xFF );
    }
    /**
     * The short widens to int before masking, so the sign bits are cleared: 0x1234 gives 0x12 here
     * and 0x34 from lowByte.
     */
    static byte highByte(short value) {
        return (byte)((value & 0xFF00) >> 8);
    }
}
