/*
 * Holds one reading's three raw channel counts with their calibration byte buffers and turns them
 * into reflectance and color values. getColorValues calls getReflectance, which runs
 * computeReflectance. That method takes counts from getCounts, optionally through the temperature
 * correction in correctCounts, and scales them by the illuminant gains for the qc model only. It
 * then decodes them against the sensor, white and dark buffers, divides by 100 and optionally
 * clamps against the exposure's white point. Temperature correction has no effect until
 * checkTemperatures stores nonzero values and setUseCorrection turns it on.
 */
package com.zenvetra.dalsatra_lib;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"SameParameterValue", "WeakerAccess"})
public class ColorMeasurement {
    // Three channel counts as passed to the constructor; the array is stored, not copied, and both
    // correctCounts and getCounts(false) read it directly.
    private int[] rawCounts;
    private byte[] sensorCoefficients;
    private byte[] whiteCoefficients;
    private byte[] darkCoefficients;
    // Selects the white point through Illuminants.getWhitePoint and, for the pro2/qc tables in
    // correctCounts, which coefficient row applies.
    public int exposureCode;
    private String modelName;
    // Null when the firmware string did not match the expected pattern, which turns temperature
    // correction off.
    private FirmwareVersion firmware;
    // Chooses between raw and temperature-corrected counts in applyIlluminant; it starts false and
    // only setUseCorrection changes it.
    private boolean useCorrection;
    // Per-channel gains multiplied into the counts for the qc model; getIlluminant falls back to
    // DalsaTraDevice.DEFAULT_GAINS when this is null.
    private double[] illuminant;
    // Both temperatures default to 0, and correctCounts treats a 0 in either one as no temperature
    // data and skips correction.
    private int sampleTemperature = 0;
    private int deviceTemperature = 0;
    // When non-null, computeReflectance returns it as is; setIlluminant and setUseCorrection reset
    // it to null.
    private double[] cachedValues;

    public ColorMeasurement(int[] counts,
                            byte[] sensorCoeffs,
                            byte[] whiteRefCoeffs,
                            byte[] darkRefCoeffs,
                            int exposure,
                            String model,
                            String serial,
                            String fwVersion) {
        rawCounts = counts;

        sensorCoefficients = sensorCoeffs;
        whiteCoefficients = whiteRefCoeffs;
        darkCoefficients = darkRefCoeffs;

        exposureCode = exposure;

        modelName = model;
        firmware = parseFirmwareVersion(fwVersion);
        useCorrection = false;

        illuminant = DalsaTraDevice.DEFAULT_GAINS;
    }

    private static FirmwareVersion parseFirmwareVersion(String fwVersion) {
        // The whole string must match, so "H2.1.0" gives major 2, minor 1, patch 0, while "2.1.0"
        // or "H2.1" gives null.
        Pattern r = Pattern.compile("H(\\d+)\\.(\\d+)\\.(\\d+)");
        Matcher m = r.matcher(fwVersion);
        if (!m.matches()) {
            return null;
        }

        FirmwareVersion result = new FirmwareVersion();
        // The cast to short keeps only the low 16 bits, so a part above 32767 wraps, and more
        // digits than an int can hold make parseInt throw.
        result.major = (short) Integer.parseInt(m.group(1));
        result.minor = (short) Integer.parseInt(m.group(2));
        result.patch = (short) Integer.parseInt(m.group(3));

        return result;
    }

    // Returns the raw array unchanged unless both temperatures are nonzero, the model and counts
    // are present and the firmware major is at least 2. Otherwise it builds a new array in which
    // each channel is divided by 1 plus coefficient times the clamped temperature difference.
    private int[] correctCounts() {
        int[] result = rawCounts;
        if (deviceTemperature == 0 || sampleTemperature == 0) {
            return result;
        }
        if (modelName == null || result == null) {
            return result;
        }
        if (firmware == null || firmware.major < 2) {
            return result;
        }

        int temperatureDelta;
        double[] coeffs = new double[]{0.0, 0.0, 0.0};
        // Models are matched by substring, so "pro2" and "qc" share one table; for them only
        // firmware major 2 selects coefficients, and other majors keep zeros, which leave the
        // counts unchanged.
        if (modelName.contains("pro2") || modelName.contains("qc")) {
            if (firmware.major == 2) {
                switch (firmware.minor) {
                    case 0:
                    case 1:
                        if (exposureCode == 4) {
                            coeffs = new double[]{-0.00037103290732372, -0.000383928068674555, -0.000704195837372986};
                        } else if (exposureCode == 9) {
                            coeffs = new double[]{-0.000393515772020019, -0.000401168915218116, -0.000688815273750229};
                        }
                        break;
                    case 2:
                        if (exposureCode == 4) {
                            coeffs = new double[]{-0.000280673752015275, -0.000330639707546565, -0.000194735155316865};
                        } else if (exposureCode == 9) {
                            coeffs = new double[]{-0.000291297870817578, -0.000373466926187596, -0.000208370376130058};
                        }
                        break;
                    default:
                        coeffs = new double[]{0.0, 0.0, 0.0};
                        break;
                }
            }
        } else if (modelName.contains("mini2")) {
            // The mini2 table depends only on the minor number, so any major from 2 upward reaches
            // it.
            switch (firmware.minor) {
                case 0:
                case 1:
                    coeffs = new double[]{-0.000381158134572364, -0.000386500835259737, -0.000653231265527265};
                    break;
                case 2:
                    coeffs = new double[]{-0.00029053418207859, -0.000348271947416198, -0.00017614916908411};
                    break;
                default:
                    coeffs = new double[]{0.0, 0.0, 0.0};
                    break;
            }
        }

        temperatureDelta = sampleTemperature - deviceTemperature;

        // Clamping bounds the divisor: with the largest coefficient here, about 0.0007, it stays
        // between roughly 0.93 and 1.07.
        if (temperatureDelta < -100) {
            temperatureDelta = -100;
        } else if (temperatureDelta > 100) {
            temperatureDelta = 100;
        }

        int[] corrected = new int[3];
        for (int i = 0; i < 3; i++) {
            double v0 = rawCounts[i];
            double v1 = (coeffs[i] * temperatureDelta) + 1.0;
            // Example: raw 1000, coefficient -0.0004 and temperatures 300 and 250 give delta 50
            // and divisor 1 - 0.02 = 0.98, so 1000 / 0.98 = 1020.4 rounds to 1020.
            corrected[i] = (int) Math.round(v0 / v1);
        }

        return corrected;
    }

    private int[] applyIlluminant() {
        double[] illuminant = getIlluminant();
        // Counts are corrected or raw according to useCorrection; for models other than qc the
        // gains are fetched but not applied.
        int[] counts = getCounts(useCorrection);
        if (!isQcModel()) {
            // Only QC models scale the counts by the illuminant
            return counts;
        }
        int[] result = new int[3];
        for (int i = 0; i < 3; i++) {
            double pixel = counts[i];
            double gain = illuminant[i];
            // Example: a count of 2000 with a gain of 1.05 becomes 2100.
            result[i] = (int) Math.round(pixel * gain);
        }
        return result;
    }

    private boolean isQcModel() {
        // This is an exact, case-sensitive comparison with SensorModel.qc.key, so a name that only
        // contains "qc" is not treated as qc here, unlike in correctCounts.
        return modelName != null && modelName.contentEquals(DalsaTraConnection.SensorModel.qc.key);
    }

    public double[] getIlluminant() {
        if (illuminant == null) {
            illuminant = DalsaTraDevice.DEFAULT_GAINS;
        }

        return illuminant;
    }

    /**
     * @param normalized whether the count correction should be applied
     * @return an array of three values representing RGB counts
     */
    public int[] getCounts(boolean normalized) {
        // With normalized false the stored array itself is returned.
        return normalized ? correctCounts() : rawCounts;
    }

    /**
     * @return the white point for this measurement's exposure
     */
    public double[] getWhitePoint() {
        return Illuminants.getWhitePoint(exposureCode);
    }

    public double[] getReflectance() {
        return computeReflectance(true);
    }

    public double[] computeReflectance(boolean strictCorrect) {
        if (cachedValues != null) {
            return cachedValues;
        }

        // Gains and correction act on the integer counts before the calibration buffers are
        // applied.
        int[] counts = applyIlluminant();
        double[] result = ColorMath.decodeCalibrationBuffers(counts, sensorCoefficients, whiteCoefficients, darkCoefficients);
        for (int i = 0; i < 3; i++) {
            // Only the first three entries are scaled, so 45.0 becomes 0.45.
            result[i] = result[i] / 100.0;
        }

        if (strictCorrect) {
            // Only when strictCorrect is true is the result passed to ColorMath.clampToRange with
            // the exposure's white point; getReflectance always asks for this.
            double[] whitePoint = Illuminants.getWhitePoint(exposureCode);
            ColorMath.clampToRange(result, whitePoint);
        }

        return result;
    }

    public boolean setIlluminant(double[] illuminant) {
        // Models other than qc always end up with the default gains and false, and the cached
        // values stay as they were.
        if (!isQcModel()) {
            this.illuminant = DalsaTraDevice.DEFAULT_GAINS;
            return false;
        }

        // A null array or one without exactly three elements falls back to the defaults and
        // returns false, so callers can tell their gains were rejected.
        if (illuminant == null || illuminant.length != 3) {
            this.illuminant = DalsaTraDevice.DEFAULT_GAINS;
            cachedValues = null;
            return false;
        }

        this.illuminant = illuminant;
        cachedValues = null;
        return true;
    }

    public void setUseCorrection(boolean value) {
        // Without the counts and all three calibration buffers, the call is ignored silently and
        // useCorrection keeps its previous value.
        if (rawCounts == null || sensorCoefficients == null || whiteCoefficients == null || darkCoefficients == null) {
            return;
        }

        useCorrection = value;

        cachedValues = null;
    }

    public boolean checkTemperatures(int sampleTemperature, int deviceTemperature) {
        this.sampleTemperature = sampleTemperature;
        this.deviceTemperature = deviceTemperature;
        // Returns true when the readings differ by more than 100; for example, 250 and 120 differ
        // by 130, and correctCounts would clamp that delta to 100.
        return Math.abs(sampleTemperature - deviceTemperature) > 100;
    }

    public double[] getColorValues() {
        // Always uses the clamped reflectance together with the exposure's white point.
        return ColorMath.xyzToLab(getReflectance(), getWhitePoint());
    }

    // Parsed firmware triple; toString rebuilds the "H<major>.<minor>.<patch>" form with a fixed
    // locale so the digits format the same everywhere.
    private static class FirmwareVersion {
        short major;
        short minor;
        short patch;

        @Override
        public String toString() {
            return String.format(Locale.CANADA, "H%d.%d.%d", major, minor, patch);
        }
    }
}
