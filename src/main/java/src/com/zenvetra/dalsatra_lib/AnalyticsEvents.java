package com.zenvetra.dalsatra_lib;

import android.content.Context;

import com.google.android.gms.analytics.d_2;
import com.google.android.gms.analytics.i;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

public class AnalyticsEvents {
    static Short extra(byte[] payload) {
        // Returns null unless the payload holds exactly one little-endian short.
        Short extra = null;
        if( payload != null && payload.length==2) {
            extra = (Short)ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getShort();
        }
        return extra;
    }

    private static String getUuid(Context context) {
        return context.getString(ResourceIds.sdkUuid);
    }

    static void sendDeviceConnected(Context context, i tracker, DalsaTraConnection connection) {
        String uuid = getUuid(context);
        String model = connection.getSensorModelKey();
        String label = String.format(Locale.CANADA, "%s,%s,%s",  model, connection.getSerial(), connection.getDeviceId());

        d_2 builder = new d_2();
        builder.d("device_connected");
        builder.c(uuid);
        builder.e(label);
        tracker.e(builder.a());
    }

    static void sendColorScanned(Context context, i tracker, ColorMeasurement data, DalsaTraDevice device) {
        String uuid = getUuid(context);
        double[] lch = data.getColorValues();
        String label = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s", lch[0], lch[1],lch[2],data.exposureCode, device.getSensorModelKey());

        d_2 builder = new d_2();
        builder.d("color_scanned");
        builder.c(uuid);
        builder.e(label);
        builder.f(data.exposureCode);
        tracker.e(builder.a());
    }

    static void sendSpectrumScanned(Context context, i tracker, SpectrumData data, SpectroDevice device) {
        String uuid = getUuid(context);
        int obsIll = Illuminants.indexOf(Illuminants.Illuminant.D50, Illuminants.Observer.CIE1931);
        double[] lch = data.getAdaptedXyz( obsIll );
        String label = String.format(Locale.CANADA, "%.2f,%.2f,%.2f,%04X,%s,%d", lch[0], lch[1],lch[2],obsIll, device.getSensorModelKey(), device.getScanCount());

        d_2 builder = new d_2();
        builder.d("color_scanned");
        builder.c(uuid);
        builder.e(label);
        builder.f(obsIll);
        tracker.e(builder.a());
    }

    static boolean isSendAllowed(Context context, String prompt) {
        return true;
    }

    static boolean isTrackingAllowed(Context context, String prompt) {
        return true;
    }

    static byte lowByte(short secondsSpent) {
        return (byte)( secondsSpent & 0xFF );
    }
    static byte highByte(short secondsSpent) {
        return (byte)((secondsSpent & 0xFF00) >> 8);
    }
}
