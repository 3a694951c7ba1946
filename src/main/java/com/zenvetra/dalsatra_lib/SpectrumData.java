/*
 * Holds one scan's status byte, scaled samples and spectrum, and turns the spectrum into XYZ or
 * Lab values. parseSpectrum fills spectrum and wavelengths from little-endian floats, taking
 * either 31 values on a 10 nm grid or 8 values on a shared compact grid. getXyz and getLab pick a
 * conversion by spectrum length and return zeros until a spectrum is parsed.
 */
package com.zenvetra.dalsatra_lib;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Contains spectrum data associated with a scanned target.
 */
public class SpectrumData {
    public byte       scanStatus;
    public byte       clusterCount;
    public float[]    samples;
    public short[]    wavelengths; // nanometers
    public float[]    spectrum;
    public byte       modeCode;


    public SpectrumData() {

    }
    public boolean isValid;
    public boolean isComplete;
    public boolean isDark;

    /** Parses the spectrum and assigns the matching wavelengths.
     */
    boolean parseSpectrum(byte[] bytes) {
        // Accepts 124 bytes (31 floats) or 32 bytes (8 floats). Any other length returns false and
        // leaves the previous spectrum untouched, and a null array throws.
        if ( bytes.length == 31*4 || bytes.length == 32 ) {
            spectrum = new float[ bytes.length/4 ];
        }
        else {
            return false;
        }
        ByteBuffer bytebuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i] = bytebuffer.getFloat();
        }
        if( spectrum.length == 31 ) { //31 wavelengths from 400nm to 700nm, 10 nm apart
            wavelengths = new short[ spectrum.length ];
            for (int i = 0; i < 31; i++) {
                // The last pass, i = 30, gives 700.
                wavelengths[i] = (short) (400 + i*10);
            }
        }
        else {
            // The shared array is assigned rather than copied, so writing into wavelengths changes
            // it for every instance.
            wavelengths = SpectralTables.COMPACT_WAVELENGTHS;
        }
        return true;
    }

    boolean parseSamples(byte[] bytes) {
        final byte DIVISOR_PRE_SPECTRUM_DATA = 4;
        final byte DIVISOR_SPECTRUM_DATA = 16;
        if ( bytes == null || bytes.length < 2 ) {
            return false;
        }
        ByteBuffer bytebuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        //assign number of samples
        int sampleCount = bytes.length / 2;

        //parse samples
        samples = new float[ sampleCount ];
        // The first short is divided by 4 and the rest by 16, so a raw value of 64 gives 16.0 in
        // the first slot and 4.0 later. An odd trailing byte is ignored.
        samples[0]  = bytebuffer.getShort() / (float)DIVISOR_PRE_SPECTRUM_DATA;
        for(int i = 1; i < sampleCount; i++) {
            samples[i] = bytebuffer.getShort() / (float)DIVISOR_SPECTRUM_DATA;
        }

        return true;
    }
    public boolean hasAmbientLightError( ) {
        return isAmbientLightError(scanStatus);
    }

    /**
     * In the status byte, bit 0 marks a good scan, 0x10 marks an ambient light error, and 0x20 is
     * what hasFlagBit20 tests.
     */
    public static boolean isScanOk(byte flags) { return ((flags & 1) != 0); }

    public static boolean isAmbientLightError(byte flags) {
        return ((flags & 0x10) != 0);
    }

    public static boolean hasFlagBit20(byte flags) {
        return ((flags & 0x20) != 0);
    }

    public double[] getLab( int observerIlluminant ) {
        if( spectrum == null )
            return new double[]{0, 0, 0};
        return ColorMath.xyzToLab(getXyz(observerIlluminant), Illuminants.getWhitePoint(observerIlluminant));
    }
    /**
     * An 8-value spectrum goes to the compact conversion. Any other length is converted using
     * wavelengths by index.
     */
    public double[] getXyz( int observerIlluminant ) {
        if( spectrum == null )
            return new double[]{0, 0, 0};
        else if( spectrum.length == 8)
            return ColorMath.spectrumToXyzCompact(spectrum, observerIlluminant);
        else
            return ColorMath.spectrumToXyzByIndex(wavelengths, spectrum, observerIlluminant);
    }

    /**
     * Only modeCode is set here, and the other fields keep their defaults until they are parsed.
     */
    SpectrumData(SpectroDevice.ScanMode mode) {
        modeCode = mode.settingCode;

    }


}
