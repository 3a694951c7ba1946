/*
 * Holds a raw byte payload along with a count that defaults to 0 and an optional extra value. It
 * decodes the payload either as a little-endian int or as UTF-8 text.
 */
package com.zenvetra.dalsatra_lib;

import android.annotation.TargetApi;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ResponseData {
    byte[] payload = null;
    Short count    = 0;
    Short extra;

    ResponseData() {}

    /** Convert payload to int */
    public int readInt() {
        // Any length other than four yields 0, and bytes {1, 0, 0, 0} give 1. A null payload
        // throws here.
        if( payload.length != 4 ) {
            return 0;
        }
        return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }


    /** Decode payload as UTF-8, dropping NUL and replacement characters */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String readString() {
        String str = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            str = new String(payload, StandardCharsets.UTF_8);
        else
            str = new String(payload, Charset.forName("UTF-8"));
        // Decoding puts U+FFFD in place of invalid UTF-8 bytes, so both malformed bytes and NUL
        // padding vanish from the result.
        return str.replace("\0", "").replace("\uFFFD","");
    }

}
