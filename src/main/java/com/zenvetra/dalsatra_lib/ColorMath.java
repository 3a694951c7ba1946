package com.zenvetra.dalsatra_lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Color math used by the sensor library.
 * <p>
 * The methods in it may refer to other methods in it.
 */

public class ColorMath {

    /**
     * Apply the matrix M (obtained through bradfordMatrix) to the given chromaticity vector.<br>
     * <b>bradfordMatrix</b> method is referenced by this method.
     *
     * @param xyz         The XYZ vector to be transformed.
     * @param currentWhite White point of the given vector.
     * @param targetWhite The white point to which the XYZ vector will be transformed.
     * @return the result of M * xyz as a vector in an array, with M standing for the transformation matrix.
     */

    public static double[] chromaticAdapt(double[] xyz, double[] currentWhite, double[] targetWhite) {
        // Both whites are XYZ triplets, and the adaptation matrix, including one inversion, is
        // rebuilt on every call.
        double[][] m = bradfordMatrix(currentWhite, targetWhite);
        return multiplyMatrixVector(m, xyz);
    }

    /**
     * The Bradford chromatic adaptation transform matrix.<br>
     * <b>invert3x3</b>, <b>multiplyMatrixVector</b>, <b>multiply3x3</b> methods are
     * referenced by this method.
     *
     * @param currentWhite White point of the given vector.
     * @param targetWhite  The white point to which the XYZ vector will be transformed.
     * @return the result chromatic adaptation transform matrix.
     */

    public static double[][] bradfordMatrix(double[] currentWhite, double[] targetWhite) {
        double[][] m = {
                {+0.8951, +0.2664, -0.1614},
                {-0.7502, +1.7135, +0.0367},
                {+0.0389, -0.0685, +1.0296}};
        // initialize to zero
        double[][] diag = {
                {0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0},
                {0.0, 0.0, 0.0}};


        // Both whites are multiplied by the 3x3 matrix, so each must be an XYZ triplet of length
        // 3, not an xy chromaticity pair.
        double[] srcRGB = multiplyMatrixVector(m, currentWhite);
        double[] dstRGB = multiplyMatrixVector(m, targetWhite);

        // Each cone response of the target white is divided by the matching response of the
        // current white. A zero response in the current white therefore gives infinite or NaN
        // entries, not an exception. Scaling both whites by the same factor leaves these ratios,
        // and so the matrix, unchanged.
        for (int i = 0; i < 3; i++)
            diag[i][i] = dstRGB[i] / srcRGB[i];

        // The product is M⁻¹ · diag · M, applied right to left to a column vector. XYZ goes into
        // cone space, each cone channel is scaled, and the result goes back to XYZ. Matrix
        // products do not commute, so swapping the outer factors gives a different transform.
        return multiply3x3(multiply3x3(invert3x3(m), diag), m);
    }

    /**
     * Decodes the calibration buffers.
     *
     * @param counts      the three integer inputs of the polynomial.
     * @param sensorCalib buffer filled with the sensor's calibration matrix coefficients, as 8-byte little endian doubles (10 coefficients)
     * @param whiteCalib  buffer filled with the white reference tiles calibration matrix coefficients, as 8-byte little endian doubles (10 coefficients)
     * @param blackCalib  buffer filled with the black reference tiles calibration matrix coefficients, as 8-byte little endian doubles (10 coefficients)
     * @return A triplet of values, one per buffer, each obtained by evaluating the second order polynomial given by the buffer's coefficients at the given inputs.
     */

    public static double[] decodeCalibrationBuffers(int[] counts, byte[] sensorCalib, byte[] whiteCalib, byte[] blackCalib) {
        double[] sensorMatrix = new double[10];
        double[] whiteMatrix = new double[10];
        double[] blackMatrix = new double[10];
        double result[] = new double[3];
        // Each calibration buffer must hold at least 80 bytes, that is 10 doubles of 8 bytes. A
        // shorter buffer makes getDouble throw BufferUnderflowException, and bytes past the 80th
        // are ignored.
        ByteBuffer sensorByteBuffer = ByteBuffer.wrap(sensorCalib).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer whiteByteBuffer = ByteBuffer.wrap(whiteCalib).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer blackByteBuffer = ByteBuffer.wrap(blackCalib).order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < 10; i++) {
            sensorMatrix[i] = sensorByteBuffer.getDouble();
            whiteMatrix[i] = whiteByteBuffer.getDouble();
            blackMatrix[i] = blackByteBuffer.getDouble();
        }

        // The coefficient order is x², xy, xz, x, y², yz, y, z², z, constant, with x, y, z taken
        // from counts[0..2], so counts needs at least three entries. Each product starts with a
        // double coefficient, so the int counts are widened before any multiplication and large
        // counts cannot overflow int. For coefficients {1, 0, 0, 0, 0, 0, 0, 0, 0, 5} and
        // counts[0] = 3, the value is 9 + 5 = 14.
        result[0] = sensorMatrix[0] * counts[0] * counts[0]
                + sensorMatrix[1] * counts[0] * counts[1]
                + sensorMatrix[2] * counts[0] * counts[2] + sensorMatrix[3] * counts[0]
                + sensorMatrix[4] * counts[1] * counts[1]
                + sensorMatrix[5] * counts[1] * counts[2]
                + sensorMatrix[6] * counts[1]
                + sensorMatrix[7] * counts[2] * counts[2] + sensorMatrix[8] * counts[2] + sensorMatrix[9];

        result[1] = whiteMatrix[0] * counts[0] * counts[0]
                + whiteMatrix[1] * counts[0] * counts[1]
                + whiteMatrix[2] * counts[0] * counts[2] + whiteMatrix[3] * counts[0]
                + whiteMatrix[4] * counts[1] * counts[1]
                + whiteMatrix[5] * counts[1] * counts[2]
                + whiteMatrix[6] * counts[1]
                + whiteMatrix[7] * counts[2] * counts[2] + whiteMatrix[8] * counts[2] + whiteMatrix[9];

        result[2] = blackMatrix[0] * counts[0] * counts[0]
                + blackMatrix[1] * counts[0] * counts[1]
                + blackMatrix[2] * counts[0] * counts[2] + blackMatrix[3] * counts[0]
                + blackMatrix[4] * counts[1] * counts[1]
                + blackMatrix[5] * counts[1] * counts[2]
                + blackMatrix[6] * counts[1]
                + blackMatrix[7] * counts[2] * counts[2] + blackMatrix[8] * counts[2] + blackMatrix[9];

        return result;
    }

    /**
     * The first three elements of result are clamped into the range
     * [0, maxRGB]. This method assumes that all components of maxRGB are
     * positive!
     *
     * @param result the decoded array.
     * @param maxRGB the max RGB array to be used in clamping process.
     */

    public static double[] clampToRange(double[] result, double[] maxRGB) {
        double minVal = 0;

        for (int i = 0; i < 3; ++i) {
            // The array is clamped in place and the same array is returned. A NaN fails both
            // comparisons and passes through unchanged. Only indices 0 to 2 are touched, so result
            // and maxRGB each need at least three entries.
            result[i] = result[i] < 0 ? minVal : result[i] > maxRGB[i] ? maxRGB[i] : result[i];
        }
        return result;
    }

    /**
     * @param lab1 Lab triplet
     * @param lab2 Lab triplet
     * @return CIEDE2000 difference between the two colors.
     */

    public static double ciede2000(double[] lab1, double[] lab2) {
        double l_bar = (lab1[0] + lab2[0]) / 2.0;
        double c1 = Math.sqrt(Math.pow(lab1[1], 2) + Math.pow(lab1[2], 2));
        double c2 = Math.sqrt(Math.pow(lab2[1], 2) + Math.pow(lab2[2], 2));
        double c_bar = (c1 + c2) / 2.0;
        // 25⁷ = 6103515625, so at c_bar = 25 the ratio is 1/2 and g = (1 - √0.5) / 2 ≈ 0.146. At
        // c_bar = 0, g = 0.5, which stretches the a* axis by 1.5.
        double g = (1 - Math.sqrt(Math.pow(c_bar, 7) / (Math.pow(c_bar, 7) + Math.pow(25, 7)))) / 2.0;
        double a1p = lab1[1] * (1.0 + g);
        double a2p = lab2[1] * (1.0 + g);
        double c1p = Math.sqrt(Math.pow(a1p, 2) + Math.pow(lab1[2], 2));
        double c2p = Math.sqrt(Math.pow(a2p, 2) + Math.pow(lab2[2], 2));
        double c_barp = (c1p + c2p) / 2.0;
        double h1p = Math.atan2(lab1[2], a1p);
        if (h1p < 0) h1p += 2 * Math.PI;
        double h2p = Math.atan2(lab2[2], a2p);
        if (h2p < 0) h2p += 2 * Math.PI;
        double h_bar, delta_h;
        // Both hue angles lie in [0, 2π) here. When they are more than π apart, the difference is
        // wrapped the shorter way around the circle. For example, h1p = 350° and h2p = 10° give a
        // difference of +20°, not -340°.
        if (Math.abs(h1p - h2p) > Math.PI) {
            h_bar = (h1p + h2p) / 2.0 + Math.PI;
            delta_h = h2p - h1p;
            if (h2p > h1p) delta_h -= 2.0 * Math.PI;
            else delta_h += 2.0 * Math.PI;
        } else {
            h_bar = (h1p + h2p) / 2.0;
            delta_h = h2p - h1p;
        }
        double T = 1.0 - 0.17 * Math.cos(h_bar - toRadians(30.0)) + 0.24 * Math.cos(2 * h_bar) + 0.32 * Math.cos(3 * h_bar + toRadians(6.0)) - 0.2 * Math.cos(4 * h_bar - toRadians(63.0));
        // weighting functions SL, SC, SH
        double SL = 1.0 + 0.015 * Math.pow(l_bar - 50.0, 2) / Math.sqrt(20.0 + Math.pow(l_bar - 50.0, 2));
        double SC = 1.0 + 0.045 * c_barp;
        double SH = 1.0 + 0.015 * c_barp * T;
        double deltaL = lab2[0] - lab1[0];
        double deltaC = c2p - c1p;
        // The hue difference uses the geometric mean of the two chromas. It is zero whenever
        // either colour has zero chroma, whatever the hue angles are.
        double deltaH = 2.0 * Math.sqrt(c1p * c2p) * Math.sin(delta_h / 2.0);
        // rotation term RT
        double theta = toRadians(30.0 * Math.exp(-Math.pow((toDegrees(h_bar) - 275) / 25.0, 2.0)));
        double R_C = 2.0 * Math.sqrt(Math.pow(c_barp, 7) / (Math.pow(c_barp, 7) + Math.pow(25, 7)));
        double R_T = -R_C * Math.sin(2.0 * theta);
        // kL, kC and kH are the parametric weights of the formula, and 1 for all three gives the
        // reference conditions.
        double kL = 1.0;
        double kC = 1.0;
        double kH = 1.0;

        deltaL /= kL * SL;
        deltaC /= kC * SC;
        deltaH /= kH * SH;
        // R_T multiplies the chroma and hue terms after they have been divided by their weights,
        // so those divisions must stay before this line.
        return Math.sqrt(Math.pow(deltaL, 2) + Math.pow(deltaC, 2) + Math.pow(deltaH, 2) + R_T * deltaC * deltaH);
    }

    /**
     * Inverse of xyzToLab function.<br>
     * The result is not clipped to fit the sRGB gamut!
     *
     * @param labVector the L*a*b* vector to be converted.
     * @param white     the reference white for the form of the conversion.
     * @return the result of LAB to XYZ conversion as An array of doubles.
     */

    public static double[] labToXyz(double[] labVector, double[] white) {
        double[] result = new double[3];

        // 903.2962962962963 is 24389/27 and 0.008856451679035631 is 216/24389. Their product is 8,
        // which is why the Y branch tests L* > 8 directly instead of cubing fy.
        double fy = (labVector[0] + 16.0) / 116.0;
        double fx = (labVector[1] / 500.0) + fy;
        double fz = fy - labVector[2] / 200.0;
        double xr = Math.pow(fx, 3.0) > 0.008856451679035631 ? Math.pow(fx, 3.0)
                : ((fx * 116.0 - 16.0) / 903.2962962962963);
        double yr = labVector[0] > 8.0 ? Math.pow(fy, 3.0)
                : (labVector[0] / 903.2962962962963);
        double zr = Math.pow(fz, 3.0) > 0.008856451679035631 ? Math.pow(fz, 3.0)
                : ((fz * 116.0 - 16.0) / 903.2962962962963);

        // The ratios are scaled by the white point, so white must be an XYZ triplet on the same
        // scale that xyzToLab was given.
        result[0] = xr * white[0];
        result[1] = yr * white[1];
        result[2] = zr * white[2];

        return result;
    }

    /**
     * Invert the 3x3 matrix m. If m<sup>-1</sup> does not exist (m is singular),
     * the result contains infinite or NaN entries.
     *
     * @param m the 3x3 matrix for which an inverse matrix is to be found.
     * @return the inverse matrix of m
     */

    public static double[][] invert3x3(double[][] m) {
        double[][] a = new double[3][3];
        double determinant;
        // a holds the adjugate, the transpose of the cofactor matrix, so a[1][0] is the cofactor
        // of m[0][1]. The determinant below reuses the first-row cofactors, and dividing a by the
        // determinant gives the inverse.
        a[0][0] = m[1][1] * m[2][2] - m[1][2] * m[2][1];
        a[1][0] = -(m[1][0] * m[2][2] - m[1][2] * m[2][0]);
        a[2][0] = m[1][0] * m[2][1] - m[1][1] * m[2][0];
        a[0][1] = -(m[0][1] * m[2][2] - m[0][2] * m[2][1]);
        a[1][1] = m[0][0] * m[2][2] - m[0][2] * m[2][0];
        a[2][1] = -(m[0][0] * m[2][1] - m[0][1] * m[2][0]);
        a[0][2] = m[0][1] * m[1][2] - m[0][2] * m[1][1];
        a[1][2] = -(m[0][0] * m[1][2] - m[0][2] * m[1][0]);
        a[2][2] = m[0][0] * m[1][1] - m[0][1] * m[1][0];

        // Calculate the determinant
        determinant = m[0][0] * a[0][0] + m[0][1] * a[1][0] + m[0][2] * a[2][0];

        // Divide everything by the determinant
        for(int i = 0; i < 3; ++i)
            for(int j = 0; j < 3; ++j)
                a[i][j] /= determinant;

        return a;
    }

    /**
     * Multiply two 3x3 matrices together.
     *
     * @param a Matrix 1.
     * @param b Matrix 2.
     * @return A*B.
     */

    public static double[][] multiply3x3(double[][] a, double[][] b) {
        double[][] result = new double[3][3];

        for(int row = 0; row < 3; ++row)
            for(int col = 0; col < 3; ++col) {
                result[row][col] = 0.0;
                for(int inner = 0; inner < 3; ++inner) {
                    // Entry (row, col) is a row of a times a column of b, so the result is a·b and
                    // the argument order matters.
                    result[row][col] += a[row][inner] * b[inner][col];
                }
            }

        return result;
    }

    /** Multiply the matrix m with the vector v and return the result.<br>
     * @param m the matrix of size n*n
     * @param v the vector of length n
     * @return m*v
     * */

    public static double[] multiplyMatrixVector(double[][] m, double[] v) {
        int size = v.length;
        double[] result = new double[size];

        // Only the length of the first row is checked. m must also have at least v.length rows, or
        // the loop throws ArrayIndexOutOfBoundsException. The result has the length of v.
        if(m[0].length != size)
            throw new IllegalArgumentException("v length must match number of columns in m!");

        for(int i = 0; i < size; ++i) {
            result[i] = 0.0;
            for(int j = 0; j < size; ++j) {
                result[i] += m[i][j] * v[j];
            }
        }
        return result;
    }

    /**
     * Get the RGB to XYZ transformation matrix (to be multiplied by the RGB column vector).
     *
     * @param primR     chromaticity point of red.
     * @param primG     chromaticity point of green.
     * @param primB     chromaticity point of blue.
     * @param targetWhite chromaticity point of the white to scale to.
     * @return RGB->XYZ matrix
     */

    public static double[][] rgbToXyzMatrix(double[] primR, double[] primG, double[] primB, double[] targetWhite) {
        double[][] xyzCoefficients = new double[3][3];
        double[][] xyzMatches = new double[3][3];
        double[] xyzCoefficientsVector;
        double[] xyzTarget = new double[3];

        // Each xy chromaticity is turned into XYZ with Y = 1, using X = x/y and Z = (1 - x - y)/y.
        // Red at (0.64, 0.33) gives about (1.939, 1, 0.091). A y of zero divides by zero.
        xyzMatches[0][0] = primR[0] / primR[1];
        xyzMatches[1][0] = 1;
        xyzMatches[2][0] = (1 - primR[0] - primR[1]) / primR[1];

        xyzMatches[0][1] = primG[0] / primG[1];
        xyzMatches[1][1] = 1;
        xyzMatches[2][1] = (1 - primG[0] - primG[1]) / primG[1];

        xyzMatches[0][2] = primB[0] / primB[1];
        xyzMatches[1][2] = 1;
        xyzMatches[2][2] = (1 - primB[0] - primB[1]) / primB[1];

        xyzTarget[0] = targetWhite[0] / targetWhite[1];
        xyzTarget[1] = 1;
        xyzTarget[2] = (1 - targetWhite[0] - targetWhite[1]) / targetWhite[1];

        // Solving xyzMatches · S = white gives one scale per primary. Multiplying column j by S[j]
        // below makes RGB (1, 1, 1) map exactly to the target white with Y = 1.
        xyzCoefficientsVector = multiplyMatrixVector(invert3x3(xyzMatches), xyzTarget);

        for(int i = 0; i < 3; ++i)
            for(int j = 0; j < 3; ++j)
                xyzCoefficients[i][j] = xyzMatches[i][j] * xyzCoefficientsVector[j];

        return xyzCoefficients;
    }

    /**
     * Unpacks the spectrum value data and returns XYZ values.
     *
     * @param wavelengths               wavelengths of the spectrum bins; the first one sets the start offset.
     * @param spectrum                  spectrum intensity of each wavelength.
     * @param observerIlluminant        selects the set of curves used for the conversion.
     * @return double[] xyz[0 - 1 - 2]
     */

    public static double[] spectrumToXyzByIndex(short[] wavelengths, float[] spectrum, int observerIlluminant) {
        double[] vr;
        double[] vg;
        double[] vb;
        double newSpectrum[];
        int spectrumValueStartIndex;

        switch(observerIlluminant) {
            case 0:
                vr = SensorCurves.WEIGHTS_A_CIE1931_X;
                vg = SensorCurves.WEIGHTS_A_CIE1931_Y;
                vb = SensorCurves.WEIGHTS_A_CIE1931_Z;
                break;
            case 1:
                vr = SensorCurves.WEIGHTS_A_CIE1964_X;
                vg = SensorCurves.WEIGHTS_A_CIE1964_Y;
                vb = SensorCurves.WEIGHTS_A_CIE1964_Z;
                break;
            case 2:
                vr = SensorCurves.WEIGHTS_C_CIE1931_X;
                vg = SensorCurves.WEIGHTS_C_CIE1931_Y;
                vb = SensorCurves.WEIGHTS_C_CIE1931_Z;
                break;
            case 3:
                vr = SensorCurves.WEIGHTS_C_CIE1964_X;
                vg = SensorCurves.WEIGHTS_C_CIE1964_Y;
                vb = SensorCurves.WEIGHTS_C_CIE1964_Z;
                break;
            case 4:
                vr = SensorCurves.WEIGHTS_D50_CIE1931_X;
                vg = SensorCurves.WEIGHTS_D50_CIE1931_Y;
                vb = SensorCurves.WEIGHTS_D50_CIE1931_Z;
                break;
            case 5:
                vr = SensorCurves.WEIGHTS_D50_CIE1964_X;
                vg = SensorCurves.WEIGHTS_D50_CIE1964_Y;
                vb = SensorCurves.WEIGHTS_D50_CIE1964_Z;
                break;
            case 6:
                vr = SensorCurves.WEIGHTS_D55_CIE1931_X;
                vg = SensorCurves.WEIGHTS_D55_CIE1931_Y;
                vb = SensorCurves.WEIGHTS_D55_CIE1931_Z;
                break;
            case 7:
                vr = SensorCurves.WEIGHTS_D55_CIE1964_X;
                vg = SensorCurves.WEIGHTS_D55_CIE1964_Y;
                vb = SensorCurves.WEIGHTS_D55_CIE1964_Z;
                break;
            case 8:
                vr = SensorCurves.WEIGHTS_D65_CIE1931_X;
                vg = SensorCurves.WEIGHTS_D65_CIE1931_Y;
                vb = SensorCurves.WEIGHTS_D65_CIE1931_Z;
                break;
            case 9:
                vr = SensorCurves.WEIGHTS_D65_CIE1964_X;
                vg = SensorCurves.WEIGHTS_D65_CIE1964_Y;
                vb = SensorCurves.WEIGHTS_D65_CIE1964_Z;
                break;
            case 10:
                vr = SensorCurves.WEIGHTS_D75_CIE1931_X;
                vg = SensorCurves.WEIGHTS_D75_CIE1931_Y;
                vb = SensorCurves.WEIGHTS_D75_CIE1931_Z;
                break;
            case 11:
                vr = SensorCurves.WEIGHTS_D75_CIE1964_X;
                vg = SensorCurves.WEIGHTS_D75_CIE1964_Y;
                vb = SensorCurves.WEIGHTS_D75_CIE1964_Z;
                break;
            case 12:
                vr = SensorCurves.WEIGHTS_F2_CIE1931_X;
                vg = SensorCurves.WEIGHTS_F2_CIE1931_Y;
                vb = SensorCurves.WEIGHTS_F2_CIE1931_Z;
                break;
            case 13:
                vr = SensorCurves.WEIGHTS_F2_CIE1964_X;
                vg = SensorCurves.WEIGHTS_F2_CIE1964_Y;
                vb = SensorCurves.WEIGHTS_F2_CIE1964_Z;
                break;
            case 14:
                vr = SensorCurves.WEIGHTS_F7_CIE1931_X;
                vg = SensorCurves.WEIGHTS_F7_CIE1931_Y;
                vb = SensorCurves.WEIGHTS_F7_CIE1931_Z;
                break;
            case 15:
                vr = SensorCurves.WEIGHTS_F7_CIE1964_X;
                vg = SensorCurves.WEIGHTS_F7_CIE1964_Y;
                vb = SensorCurves.WEIGHTS_F7_CIE1964_Z;
                break;
            case 16:
                vr = SensorCurves.WEIGHTS_F11_CIE1931_X;
                vg = SensorCurves.WEIGHTS_F11_CIE1931_Y;
                vb = SensorCurves.WEIGHTS_F11_CIE1931_Z;
                break;
            case 17:
                vr = SensorCurves.WEIGHTS_F11_CIE1964_X;
                vg = SensorCurves.WEIGHTS_F11_CIE1964_Y;
                vb = SensorCurves.WEIGHTS_F11_CIE1964_Z;
                break;
            default:
                // An unknown observerIlluminant returns a zero triplet instead of throwing, which
                // is the same result as an all-zero spectrum.
                return new double[]{0, 0, 0};
        }
        // This offset assumes 10 nm bin spacing and curves that start at 360 nm, and integer
        // division truncates toward zero. For wavelengths[0] = 400 the offset is -4, so the first
        // four curve bins all read spectrum[0]. For 340 the offset is 2, so spectrum[0] and
        // spectrum[1] are skipped. An empty wavelengths array throws here.
        spectrumValueStartIndex = (360 - wavelengths[0]) / 10;
        newSpectrum = new double[] {0, 0, 0};

        // the curves cover 43 bins
        for(int i = 0; i < 43; ++i) {
            // Indices past either end are clamped to the first or last bin, so a short spectrum
            // repeats its edge values instead of throwing. The spectrum array must still be at
            // least as long as wavelengths.
            int wavelengthIdx = i + spectrumValueStartIndex;

            // Handle out of range wavelength for cutting spectrum region which creates out of index error.
            if (wavelengthIdx < 0) wavelengthIdx = 0;
            else if (wavelengthIdx > wavelengths.length - 1) wavelengthIdx = wavelengths.length - 1;

            // Each weight table must hold at least 43 entries. At 10 nm per bin, 43 bins span 360
            // to 780 nm.
            newSpectrum[0] += vr[i] * spectrum[wavelengthIdx];
            newSpectrum[1] += vg[i] * spectrum[wavelengthIdx];
            newSpectrum[2] += vb[i] * spectrum[wavelengthIdx];
        }

        for(int i = 0; i < 3; ++i) {
            newSpectrum[i] /= 100;
        }

        return newSpectrum;
    }

    /**
     * Converts compact spectrum data of 8 values to XYZ values.
     *
     * @param spectrumBuffer spectrum data that is used for creating XYZ values.
     * @param observerIlluminant selects the set of compact curves used for the conversion.
     * @return double[] xyz[0 - 1 - 2]
     */

    public static double[] spectrumToXyzCompact(float[] spectrumBuffer, int observerIlluminant) {
        double[] vr;
        double[] vg;
        double[] vb;
        double newSpectrum[];

        switch(observerIlluminant) {
            case 0:
                vr = SpectralTables.COMPACT_A_CIE1931_X;
                vg = SpectralTables.COMPACT_A_CIE1931_Y;
                vb = SpectralTables.COMPACT_A_CIE1931_Z;
                break;
            case 1:
                vr = SpectralTables.COMPACT_A_CIE1964_X;
                vg = SpectralTables.COMPACT_A_CIE1964_Y;
                vb = SpectralTables.COMPACT_A_CIE1964_Z;
                break;
            case 2:
                vr = SpectralTables.COMPACT_C_CIE1931_X;
                vg = SpectralTables.COMPACT_C_CIE1931_Y;
                vb = SpectralTables.COMPACT_C_CIE1931_Z;
                break;
            case 3:
                vr = SpectralTables.COMPACT_C_CIE1964_X;
                vg = SpectralTables.COMPACT_C_CIE1964_Y;
                vb = SpectralTables.COMPACT_C_CIE1964_Z;
                break;
            case 4:
                vr = SpectralTables.COMPACT_D50_CIE1931_X;
                vg = SpectralTables.COMPACT_D50_CIE1931_Y;
                vb = SpectralTables.COMPACT_D50_CIE1931_Z;
                break;
            case 5:
                vr = SpectralTables.COMPACT_D50_CIE1964_X;
                vg = SpectralTables.COMPACT_D50_CIE1964_Y;
                vb = SpectralTables.COMPACT_D50_CIE1964_Z;
                break;
            case 6:
                vr = SpectralTables.COMPACT_D55_CIE1931_X;
                vg = SpectralTables.COMPACT_D55_CIE1931_Y;
                vb = SpectralTables.COMPACT_D55_CIE1931_Z;
                break;
            case 7:
                vr = SpectralTables.COMPACT_D55_CIE1964_X;
                vg = SpectralTables.COMPACT_D55_CIE1964_Y;
                vb = SpectralTables.COMPACT_D55_CIE1964_Z;
                break;
            case 8:
                vr = SpectralTables.COMPACT_D65_CIE1931_X;
                vg = SpectralTables.COMPACT_D65_CIE1931_Y;
                vb = SpectralTables.COMPACT_D65_CIE1931_Z;
                break;
            case 9:
                vr = SpectralTables.COMPACT_D65_CIE1964_X;
                vg = SpectralTables.COMPACT_D65_CIE1964_Y;
                vb = SpectralTables.COMPACT_D65_CIE1964_Z;
                break;
            case 10:
                vr = SpectralTables.COMPACT_D75_CIE1931_X;
                vg = SpectralTables.COMPACT_D75_CIE1931_Y;
                vb = SpectralTables.COMPACT_D75_CIE1931_Z;
                break;
            case 11:
                vr = SpectralTables.COMPACT_D75_CIE1964_X;
                vg = SpectralTables.COMPACT_D75_CIE1964_Y;
                vb = SpectralTables.COMPACT_D75_CIE1964_Z;
                break;
            case 12:
                vr = SpectralTables.COMPACT_F2_CIE1931_X;
                vg = SpectralTables.COMPACT_F2_CIE1931_Y;
                vb = SpectralTables.COMPACT_F2_CIE1931_Z;
                break;
            case 13:
                vr = SpectralTables.COMPACT_F2_CIE1964_X;
                vg = SpectralTables.COMPACT_F2_CIE1964_Y;
                vb = SpectralTables.COMPACT_F2_CIE1964_Z;
                break;
            case 14:
                vr = SpectralTables.COMPACT_F7_CIE1931_X;
                vg = SpectralTables.COMPACT_F7_CIE1931_Y;
                vb = SpectralTables.COMPACT_F7_CIE1931_Z;
                break;
            case 15:
                vr = SpectralTables.COMPACT_F7_CIE1964_X;
                vg = SpectralTables.COMPACT_F7_CIE1964_Y;
                vb = SpectralTables.COMPACT_F7_CIE1964_Z;
                break;
            case 16:
                vr = SpectralTables.COMPACT_F11_CIE1931_X;
                vg = SpectralTables.COMPACT_F11_CIE1931_Y;
                vb = SpectralTables.COMPACT_F11_CIE1931_Z;
                break;
            case 17:
                vr = SpectralTables.COMPACT_F11_CIE1964_X;
                vg = SpectralTables.COMPACT_F11_CIE1964_Y;
                vb = SpectralTables.COMPACT_F11_CIE1964_Z;
                break;
            default:
                return new double[]{0, 0, 0};
        }

        newSpectrum = new double[]{0, 0, 0};
        // spectrumBuffer and each compact table must hold at least 8 values, and extra entries are
        // ignored.
        for (int i = 0; i < 8; ++i) {
            newSpectrum[0] += vr[i] * spectrumBuffer[i];
            newSpectrum[1] += vg[i] * spectrumBuffer[i];
            newSpectrum[2] += vb[i] * spectrumBuffer[i];
        }

        for (int i = 0; i < 3; ++i) {
            newSpectrum[i] /= 100;
        }

        return newSpectrum;
    }

    /**
     * Converts the first three elements of the given buffer to chromaticity
     * coordinates x,y and return the result in an array: [x, y].<br>
     * Anything more is ignored.
     *
     * @param xyzVector XYZ triplet.
     * @return chromaticity coordinates of the given vector.
     */

    public static double[] xyzToChromaticity(double[] xyzVector) {
        double[] xyChromaticity = new double[2];
        // X + Y + Z is the denominator for both coordinates, so an all-zero triplet gives NaN for
        // x and y.
        xyChromaticity[0] = xyzVector[0] / (xyzVector[0] + xyzVector[1] + xyzVector[2]);
        xyChromaticity[1] = xyzVector[1] / (xyzVector[0] + xyzVector[1] + xyzVector[2]);
        return xyChromaticity;
    }

    /**
     * Convert and return the given XYZ triplet to LAB.<br>
     * A triplet of doubles [X, Y, Z] in the given <b>white</b> reference whitepoint.<br>
     * It is converted to the L*a*b* colorspace, and the result vector of length 3 is returned.
     *
     * @param xyzVector given xyz vector.
     * @param white     white point of the xyz vector.
     * @return L*a*b* vector of three elements in an array.
     */

    public static double[] xyzToLab(double[] xyzVector, double[] white) {
        double[] f = new double[3];
        double[] xyzVecScaledToWhite = new double[3];
        double[] result = new double[3];

        // scale xyzVecScaledToWhite to white reference white
        for (int i = 0; i < 3; ++i) {
            // A zero white component gives an infinite or NaN ratio for that channel.
            xyzVecScaledToWhite[i] = xyzVector[i] / white[i];

            // Both branches meet at the threshold. There f = (8 + 16) / 116 = 6/29, the cube root
            // of 216/24389, so L*, a* and b* are continuous across it.
            if (xyzVecScaledToWhite[i] > 0.008856451679035631) {
                f[i] = Math.pow(xyzVecScaledToWhite[i], 1.0 / 3.0);
            } else {
                f[i] = (903.2962962962963 * xyzVecScaledToWhite[i] + 16.0) / 116.0;
            }
        }

        result[0] = 116.0 * f[1] - 16.0;
        result[1] = 500.0 * (f[0] - f[1]);
        result[2] = 200.0 * (f[1] - f[2]);

        return result;
    }

    /**
     * Convert xyz to sRGB color values in the range 0 to 255.<br>
     * The XYZ data is adapted from the given white point to D65 before the conversion.<br>
     * <b>xyToRgbLinear</b> method is referenced by this method.<br>
     *
     * @param xyzData          xyz data array.
     * @param white            white point of the xyz data.
     */

    public static short[] xyzToSrgbBytes(double[] xyzData, double[] white) {
        short[] rgbData = new short[3];
        double[] xyzToRgb;
        double[] primR = new double[] {0.64, 0.33};
        double[] primG = new double[] {0.30, 0.60};
        double[] primB = new double[] {0.15, 0.06};

        // The D65 entry is reduced to xy chromaticity because xyToRgbLinear expects the target
        // white as an xy pair.
        double[] D65white = Illuminants.ILLUMINANT_D65_CIE1931;
        // convert from xyz to rgb in linear space
        xyzToRgb = xyToRgbLinear(xyzData, white, primR, primG, primB, xyzToChromaticity(D65white));

        // gamma corrections
        for(int i = 0; i < 3; ++i) {
            if(xyzToRgb[i] > 0.0031308) {
                // 0.4166666666666667 is 1/2.4, the sRGB encoding exponent. At or below 0.0031308
                // the curve is linear with slope 12.92. Negative linear values take that branch
                // and are clamped to 0 further down.
                xyzToRgb[i] = 1.055 * Math.pow(xyzToRgb[i], 0.4166666666666667) - 0.055;
            }

            else {
                xyzToRgb[i] = xyzToRgb[i] * 12.92;
            }

            // Adding 0.5 before the truncating cast rounds to the nearest integer, and clamping
            // first keeps the cast within 0..255. Linear 0.5 encodes to about 0.7354, and 0.7354 ×
            // 255 + 0.5 ≈ 188.0 becomes 188. A NaN passes the clamp and casts to 0.
            xyzToRgb[i] = xyzToRgb[i] * 255.0 + 0.5;
            // clamp out of range values
            xyzToRgb[i] = (xyzToRgb[i] < 0 ? 0 : xyzToRgb[i] > 255 ? 255 : xyzToRgb[i]);

            // convert to integer values
            rgbData[i] = (short) xyzToRgb[i];
        }

        return rgbData;
    }

    /**
     * Convert given triplet of X,Y,Z coordinates into linear R,G,B values, and
     * return the result in an array of doubles.<br>
     * <b>chromaticAdapt</b>, <b>rgbToXyzMatrix</b> and <b>invert3x3</b> methods are referenced by this method.
     *
     * @param xyzRow      XYZ triplet that is going to be turned into.
     * @param sourceWhite reference white for xyzRow.
     * @param red         red chromaticity
     * @param green       green chromaticity
     * @param blue        blue chromaticity
     * @param targetWhite chromaticity of the target white point.
     * @return rgb values in an array form.
     */

    public static double[] xyToRgbLinear(double[] xyzRow, double[] sourceWhite,
                                         double[] red, double[] green, double[] blue, double[] targetWhite) {

        // targetWhite is an xy pair, so it is rebuilt as XYZ with Y = 1 before adaptation.
        // sourceWhite is used as XYZ, and the adaptation divides by it, so a source white with Y =
        // 100 gives a result 100 times smaller than the same white with Y = 1.
        double[] adaptedXyz = chromaticAdapt(xyzRow, sourceWhite, new double[] {targetWhite[0] / targetWhite[1], 1, (1 - targetWhite[0] - targetWhite[1]) / targetWhite[1]});

        double[][] rgbToXYZ = rgbToXyzMatrix(red, green, blue, targetWhite);
        // This inverts the matrix built for the same target white, so the adapted XYZ of that
        // white maps to linear RGB (1, 1, 1).
        double[][] inverse = invert3x3(rgbToXYZ);

        return multiplyMatrixVector(inverse, adaptedXyz);
    }

    /**
     * Returns the radian value of the given degree value.
     *
     * @param d degree value that we want to turn into radian.
     * @return radian value.
     */

    public static double toRadians(double d) {
        return d * Math.PI / 180.0;
    }

    /**
     * Returns the degree value of the given radian value.
     *
     * @param r radian that we want to turn into degree.
     * @return degree value.
     */

    public static double toDegrees(double r) {
        return r / Math.PI * 180.0;
    }
}
