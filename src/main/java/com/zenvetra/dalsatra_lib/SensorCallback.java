package com.zenvetra.dalsatra_lib;

import java.util.ArrayList;

/**
 This interface helps the user to get measurement data from the sensor using callbacks.

 */

public interface SensorCallback {

    /**
     * When the connection was terminated.
     */

    void onDisconnected();

    /**
     * When the connection was established.
     */

    void onConnected();

    /**
     * <p/>
     * Receives 2 array lists filled with measurement results
     * <p/>
     * (colorMeasurements and spectraList) after the measurement is completed.
     * <p/>
     * ColorMeasurements contains all the color space measurements returned by
     * <p/>
     * the sensor. spectraList contains all the
     * <p/>
     * spectrum measurements.
     *
     * @param colorMeasurements array filled with the measurements provided as color space;RGB, CMYK, LAB etc.
     * @param spectraList       array filled with the measurements provided as spectrum.
     */

    void onDataReceived(ArrayList<ColorMeasurement> colorMeasurements, ArrayList<SpectrumData> spectraList);

    /**
     * @param message error message explaining the cause of the error.
     * @param errorId error id which helps to identify the cause of error with message.
     */

    void onError(int errorId, String message);

    /**
     * @param messageId message id which helps to identify the cause of message.
     * @param message   message explaining the cause of the message.
     */

    void onMessage(int messageId, String message);

    /**
     * When the measurement started.
     */

    void onStart();

    /**
     * When the measurement finished.
     */

    void onStop();

    /**
     * @param deviceName the sensor's name.
     */

    void onDeviceName(String deviceName);

    /**
     * When the operation has completed.
     */

    void onComplete();
}
