/*
 * Plain JUnit tests, without Robolectric, of the sensor library's arithmetic: Lab conversion and
 * colour difference, calibration and clamping of a measurement, spectrum parsing, and illuminant
 * indices. Device payloads are built as little-endian byte arrays by polynomial() and floats(), so
 * each expected number can be traced by hand.
 */
package com.zenvetra.dalsatra_lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SensorLibraryRulesTest {

    @Test
    public void colorMathLabRoundTripCiede2000PublishedPairsAndSrgbOfTheD50White() {
        double[] d50 = Illuminants.getWhitePoint(4);
        // Lab to XYZ must undo XYZ to Lab within 1e-9, including a near-black value and one whose
        // Z is well above its Y.
        for (double[] xyz : new double[][]{{0.5, 0.55, 0.5}, {0.9, 0.95, 0.8}, {0.002, 0.003, 0.004}, {0.3, 0.1, 0.6}}) {
            assertArrayEquals(xyz, ColorMath.labToXyz(ColorMath.xyzToLab(xyz, d50), d50), 1e-9);
        }
        // A white point fed in as the colour itself maps to L 100 with a and b at 0.
        assertArrayEquals(new double[]{100, 0, 0}, ColorMath.xyzToLab(d50, d50), 1e-9);

        // Sharma, Wu and Dalal (2005), pairs 1, 7, 9, 11, 13, 15, 17, 25 and 33
        double[][] pairs = {
                {50, 2.6772, -79.7751, 50, 0, -82.7485, 2.0425},
                {50, 0, 0, 50, -1, 2, 2.3669},
                {50, 2.49, -0.001, 50, -2.49, 0.0009, 7.1792},
                {50, 2.49, -0.001, 50, -2.49, 0.0011, 7.2195},
                {50, -0.001, 2.49, 50, 0.0009, -2.49, 4.8045},
                {50, -0.001, 2.49, 50, 0.0011, -2.49, 4.7461},
                {50, 2.5, 0, 73, 25, -18, 27.1492},
                {60.2574, -34.0099, 36.2677, 60.4626, -34.1751, 39.4387, 1.2644},
                {2.0776, 0.0795, -1.135, 0.9033, -0.0636, -0.5514, 0.9082}};
        for (double[] p : pairs) {
            // Each row holds L, a and b of both colours, then the expected difference. Both orders
            // are checked, so the result must be symmetric, to 1e-4 as the expected values carry
            // four decimals.
            double[] lab1 = {p[0], p[1], p[2]}, lab2 = {p[3], p[4], p[5]};
            assertEquals(p[6], ColorMath.ciede2000(lab1, lab2), 1e-4);
            assertEquals(p[6], ColorMath.ciede2000(lab2, lab1), 1e-4);
        }

        // Shorts hold the unsigned byte range, so full white reads 255 in each channel.
        short[] white = ColorMath.xyzToSrgbBytes(d50, d50);
        assertArrayEquals(new short[]{255, 255, 255}, white);
    }

    @Test
    public void colorMeasurementDecodesTheCalibrationPolynomialsAndClampsToTheExposuresWhite() {
        int[] counts = {100, 200, 300};
        // X = c0*c1 term, Y = c1*c2 term, Z = c2*c2 term plus constant: 0.5, 0.6, 0.5 after the /100
        byte[] x = polynomial(1, 0.0025, 0), y = polynomial(5, 0.001, 0), z = polynomial(7, 0.0005, 5);
        // With counts 100, 200 and 300: 0.0025 × 100 × 200 = 50, 0.001 × 200 × 300 = 60, and
        // 0.0005 × 300 × 300 + 5 = 50, each then divided by 100.
        assertArrayEquals(new double[]{0.5, 0.6, 0.5}, new ColorMeasurement(counts, x, y, z, 4, "pro2", "", "H2.2.0").getReflectance(), 1e-12);

        // A constant of 150 gives 1.5 and -10 gives -0.1. X is cut to a ceiling set by the fifth
        // argument (0.96422 for 4, 0.94811 for 9), Y to 0, and Z stays 0.5.
        byte[] over = polynomial(3, 0, 150), under = polynomial(3, 0, -10);
        assertArrayEquals(new double[]{0.96422, 0, 0.5}, new ColorMeasurement(counts, over, under, z, 4, "pro2", "", "H2.2.0").getReflectance(), 1e-12);
        assertArrayEquals(new double[]{0.94811, 0, 0.5}, new ColorMeasurement(counts, over, under, z, 9, "pro2", "", "H2.2.0").getReflectance(), 1e-12);

        // 100 × 0.002 = 0.2, which over 100 gives 0.002.
        byte[] linear = polynomial(3, 0.002, 0); // X = c0 * 0.002
        ColorMeasurement qc = new ColorMeasurement(counts, linear, y, z, 4, "qc", "", "H2.2.0");
        // Only the measurement typed "qc" accepts the illuminant, and its X doubles to 0.004; the
        // "pro2" one refuses and keeps 0.002.
        assertTrue(qc.setIlluminant(new double[]{2, 1, 1}));
        assertEquals(0.004, qc.getReflectance()[0], 1e-12);
        ColorMeasurement pro2 = new ColorMeasurement(counts, linear, y, z, 4, "pro2", "", "H2.2.0");
        assertFalse(pro2.setIlluminant(new double[]{2, 1, 1}));
        assertEquals(0.002, pro2.getReflectance()[0], 1e-12);
    }

    @Test
    public void spectrumDataParsesBandsAndSamplesAndAFlatWhiteGivesEachIlluminantsWhitePoint() {
        SpectrumData full = new SpectrumData();
        // 31 values span 400 to 700 in steps of 10, 8 values take the shared compact table itself,
        // and 30 values are refused.
        assertTrue(full.parseSpectrum(floats(31, 1f)));
        assertEquals(400, full.wavelengths[0]);
        assertEquals(700, full.wavelengths[30]);
        SpectrumData compact = new SpectrumData();
        assertTrue(compact.parseSpectrum(floats(8, 1f)));
        assertSame(SpectralTables.COMPACT_WAVELENGTHS, compact.wavelengths);
        assertFalse(new SpectrumData().parseSpectrum(floats(30, 1f)));
        // A reflectance of 1 in every band must give back each of the 18 white points, within
        // 1e-3, in both layouts.
        for (int index = 0; index < 18; index++) {
            assertArrayEquals("illuminant " + index, Illuminants.getWhitePoint(index), full.getXyz(index), 1e-3);
            assertArrayEquals("illuminant " + index, Illuminants.getWhitePoint(index), compact.getXyz(index), 1e-3);
        }

        SpectrumData samples = new SpectrumData();
        // Little-endian shorts 400, 160 and -32 become 100, 10 and -2, so the first is scaled by a
        // quarter and the other two by a sixteenth.
        assertTrue(samples.parseSamples(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 400).putShort((short) 160).putShort((short) -32).array()));
        assertArrayEquals(new float[]{100, 10, -2}, samples.samples, 0);
        // Both statuses share the low bit and differ in 0x10 versus 0x20; only the first reports
        // too much ambient light.
        samples.scanStatus = 0x11;
        assertTrue(samples.hasAmbientLightError());
        samples.scanStatus = 0x21;
        assertFalse(samples.hasAmbientLightError());
    }

    @Test
    public void illuminantIndicesPairEachIlluminantAndObserverWithItsWhitePoint() {
        Illuminants.Illuminant[] lights = Illuminants.Illuminant.values();
        // CIE1931 takes index 2 × ordinal and CIE1964 takes 2 × ordinal + 1, so 17 = 2 × 8 + 1 is
        // the ninth illuminant under CIE1964. Index 18 gives zeros.
        for (int i = 0; i < 9; i++) {
            assertEquals(2 * i, Illuminants.indexOf(lights[i], Illuminants.Observer.CIE1931));
            assertEquals(2 * i + 1, Illuminants.indexOf(lights[i], Illuminants.Observer.CIE1964));
        }
        assertEquals(0xFFFF, Illuminants.indexOf(Illuminants.Illuminant.none, Illuminants.Observer.CIE1931));
        // assertSame checks that getWhitePoint returns the constant arrays themselves.
        assertSame(Illuminants.ILLUMINANT_D50_CIE1931, Illuminants.getWhitePoint(Illuminants.indexOf(Illuminants.Illuminant.D50, Illuminants.Observer.CIE1931)));
        assertSame(Illuminants.ILLUMINANT_D65_CIE1964, Illuminants.getWhitePoint(Illuminants.indexOf(Illuminants.Illuminant.D65, Illuminants.Observer.CIE1964)));
        assertSame(Illuminants.ILLUMINANT_F11_CIE1964, Illuminants.getWhitePoint(17));
        assertArrayEquals(new double[]{0, 0, 0}, Illuminants.getWhitePoint(18), 0);
    }

    /** Ten little-endian doubles, zero but for one term and the constant (term 9). */
    private static byte[] polynomial(int term, double value, double constant) {
        // c[9] is written after c[term], so a term of 9 would be replaced by the constant.
        double[] c = new double[10];
        c[term] = value;
        c[9] = constant;
        // Ten doubles of 8 bytes fill the 80 bytes.
        ByteBuffer b = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
        for (double d : c) b.putDouble(d);
        return b.array();
    }

    private static byte[] floats(int count, float value) {
        // Four bytes per float, written little-endian, each holding the same value.
        ByteBuffer b = ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) b.putFloat(value);
        return b.array();
    }
}
