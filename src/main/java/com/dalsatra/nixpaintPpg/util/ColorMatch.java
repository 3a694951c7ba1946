package com.dalsatra.nixpaintPpg.util;

import com.zenvetra.dalsatra_lib.ColorMath;
import com.zenvetra.dalsatra_lib.Illuminants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

// A library colour, or a saved swatch, with its distance to the last compared (scanned) colour
public class ColorMatch implements Comparable<ColorMatch>, Serializable {
    public int id;
    public int duplicateId;
    public String country;
    public String province;
    public String brandName;
    public String collectionName;
    public String colorNumber;
    public String colorName;
    /**
     * Zero-filled until set. It is read in L*, a*, b* order by ciede2000 and labToXyz.
     */
    public double[] referenceLab = new double[3];
    /**
     * Ten fixed slots. getNotes skips unused slots, whether null or empty.
     */
    public String[] notes = new String[10];
    public String customerName;
    public String roomName;
    public String userNote;
    public double[] scanLab = new double[3];
    public double deltaE;
    public String source;
    public int smallSampleCount;
    public int largeSampleCount;

    public void setScanLab(double[] lab) {
        // Stores the caller's array itself, not a copy.
        scanLab = lab;
    }

    // remember the compared colour and its CIEDE2000 distance to this one
    public void computeDeltaE(double[] lab) {
        setScanLab(lab);
        // deltaE is what compareTo orders by. It stays 0 until this runs, so uncompared items sort
        // as equal.
        deltaE = ColorMath.ciede2000(referenceLab, lab);
    }

    // the non-empty notes of the library, followed by the user's own note if asked for
    public ArrayList<String> getNotes(boolean includeUserNote) {
        ArrayList<String> values = new ArrayList<>();
        for (String note : notes) {
            if (note != null && !note.isEmpty())
                values.add(note);
        }
        if (includeUserNote && userNote != null && !userNote.isEmpty())
            values.add(userNote);
        return values;
    }

    // light reflectance value: Y of the reference colour, 0..100
    public double getLrv() {
        // Y comes out relative to the white point; times 100 gives the LRV. For example, Y 0.5
        // gives 50.
        return ColorMath.labToXyz(referenceLab, Illuminants.getWhitePoint(4))[1] * 100;
    }

    @Override
    public int compareTo(ColorMatch other) {
        // An ascending sort puts the closest colour first. Double.compare places NaN after every
        // number.
        return Double.compare(deltaE, other.deltaE);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ColorMatch)) return false;
        ColorMatch other = (ColorMatch) o;
        // Identity is brand plus colour number only. id, customer, room and deltaE are ignored, so
        // the same colour saved in two rooms is equal. Keep hashCode on the same fields.
        return Objects.equals(brandName, other.brandName) && Objects.equals(colorNumber, other.colorNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(brandName, colorNumber);
    }

    /**
     * Same order as compareTo, for APIs that take an explicit Comparator.
     */
    public static class DeltaEComparator implements Comparator<ColorMatch> {
        @Override
        public int compare(ColorMatch a, ColorMatch b) {
            return a.compareTo(b);
        }
    }
}
