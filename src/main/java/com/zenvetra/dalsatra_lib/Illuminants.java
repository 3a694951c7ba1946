package com.zenvetra.dalsatra_lib;

/**
 * Contains list of Illumiants (lighting standards in category A, C, D, & F) and observers.
 */
public class Illuminants {
    /**
     * Codes run 0x01 to 0x09 in declaration order, with none at 0x00. indexOf switches on the
     * constant itself, not on these codes.
     */
    public enum Illuminant {
        A((byte)0x01, "A"),
        C((byte)0x02, "C"),
        D50((byte)0x03, "D50"),
        D55((byte)0x04, "D55"),
        D65((byte)0x05, "D65"),
        D75((byte)0x06, "D75"),
        F2((byte)0x07, "F2"),
        F7((byte)0x08, "F7"),
        F11((byte)0x09, "F11"),
        none((byte)0x00, "");

        Illuminant(byte code, String label) {
        }
    }
    /**
     * Observer codes are 0x01 and 0x04, which are not consecutive. indexOf only tests for CIE1931.
     */
    public enum Observer {
        CIE1931((byte)0x01, "2\u00B0"),
        CIE1964((byte)0x04, "10\u00B0"),
        none((byte)0x00, "");

        Observer(byte code, String label) {
        }
    }


    /**
     * Returns the index to be used for the observer & index pairs.
     */
    public static int indexOf(Illuminant ill, Observer obs) {
        // Each illuminant owns two adjacent slots, with the 2° observer on the even one. Any other
        // observer, none included, takes the odd 10° slot. A null illuminant throws
        // NullPointerException. The order must match getWhitePoint; for example, D65 with CIE1964
        // gives 9.
        switch (ill) {
            case A:
                return obs == Observer.CIE1931 ? 0 : 1;
            case C:
                return obs == Observer.CIE1931 ? 2 : 3;
            case D50:
                return obs == Observer.CIE1931 ? 4 : 5;
            case D55:
                return obs == Observer.CIE1931 ? 6 : 7;
            case D65:
                return obs == Observer.CIE1931 ? 8 : 9;
            case D75:
                return obs == Observer.CIE1931 ? 10 : 11;
            case F2:
                return obs == Observer.CIE1931 ? 12 : 13;
            case F7:
                return obs == Observer.CIE1931 ? 14 : 15;
            case F11:
                return obs == Observer.CIE1931 ? 16 : 17;
            default:
                // Illuminant none lands here. 0xFFFF is outside 0 to 17, so getWhitePoint turns it
                // into all zeros.
                return 0xFFFF;
        }
    }

    /****
     * Reference white points (XYZ with Y = 1) for each illuminant and observer.
     */

    //Standard Illuminants A, C
    public static final double[] ILLUMINANT_A_CIE1931  = {1.0985,       1.0,        0.35585}; //Illuminant A, 2 degree
    public static final double[] ILLUMINANT_A_CIE1964  = {1.11144,      1.0,        0.35200}; //Illuminant A, 10 degree
    public static final double[] ILLUMINANT_C_CIE1931  = {0.98074,      1.0,        1.18232}; //Illuminant C, 2 degree
    public static final double[] ILLUMINANT_C_CIE1964  = {0.97285,      1.0,        1.16145}; //Illuminant C, 10 degree

    //Daylight illuminants
    public static final double[] ILLUMINANT_D50_CIE1931 ={0.96422,      1.0,        0.82521}; //Illuminant D50, 2 degree
    public static final double[] ILLUMINANT_D50_CIE1964 ={0.96720,      1.0,        0.81427}; //Illuminant D50, 10 degree
    public static final double[] ILLUMINANT_D55_CIE1931 ={0.95682,      1.0,        0.92149}; //Illuminant D55, 2 degree
    public static final double[] ILLUMINANT_D55_CIE1964 ={0.95799,      1.0,        0.90926}; //Illuminant D55, 10 degree
    public static final double[] ILLUMINANT_D65_CIE1931 ={0.95047,      1.0,        1.08883}; //Illuminant D65, 2 degree
    public static final double[] ILLUMINANT_D65_CIE1964 ={0.94811,      1.0,        1.07304}; //Illuminant D65, 10 degree
    public static final double[] ILLUMINANT_D75_CIE1931 ={0.94972,      1.0,        1.22638}; //Illuminant D75, 2 degree
    public static final double[] ILLUMINANT_D75_CIE1964 ={0.94416,      1.0,        1.20641}; //Illuminant D75, 10 degree

    //Fluorescent illuminants
    public static final double[] ILLUMINANT_F2_CIE1931  ={0.99186,      1.0,        0.67393}; //Illuminant F2, 2 degree
    public static final double[] ILLUMINANT_F2_CIE1964  ={1.03279,      1.0,        0.69027}; //Illuminant F2, 10 degree
    public static final double[] ILLUMINANT_F7_CIE1931  ={0.95041,      1.0,        1.08747}; //Illuminant F7, 2 degree
    public static final double[] ILLUMINANT_F7_CIE1964  ={0.95792,      1.0,        1.07686}; //Illuminant F7, 10 degree
    public static final double[] ILLUMINANT_F11_CIE1931 ={1.00962,      1.0,        0.64350}; //Illuminant F11, 2 degree
    public static final double[] ILLUMINANT_F11_CIE1964 ={1.03863,      1.0,        0.65607}; //Illuminant F11, 10 degree
    /**
     * Returned for any unknown index, so an unmatched illuminant yields a zero white point instead
     * of an exception.
     */
    private static final double[] BLACK                 ={0.0,          0.0,        0.0};

    /**
     * Returns the white point for an index from {@link #indexOf};
     * any other index gives all zeros.
     @param index between 0 to 17
     */
    public static double[] getWhitePoint(int index) {
        // The same array objects are handed out, not copies, so writing into a result changes the
        // table for every later caller. Cases must stay in the order indexOf produces.
        switch ( index ) {
            case 0: return ILLUMINANT_A_CIE1931;
            case 1: return ILLUMINANT_A_CIE1964;
            case 2: return ILLUMINANT_C_CIE1931;
            case 3: return ILLUMINANT_C_CIE1964;
            case 4: return ILLUMINANT_D50_CIE1931;
            case 5: return ILLUMINANT_D50_CIE1964;
            case 6: return ILLUMINANT_D55_CIE1931;
            case 7: return ILLUMINANT_D55_CIE1964;
            case 8: return ILLUMINANT_D65_CIE1931;
            case 9: return ILLUMINANT_D65_CIE1964;
            case 10:return ILLUMINANT_D75_CIE1931;
            case 11:return ILLUMINANT_D75_CIE1964;
            case 12:return ILLUMINANT_F2_CIE1931;
            case 13:return ILLUMINANT_F2_CIE1964;
            case 14:return ILLUMINANT_F7_CIE1931;
            case 15:return ILLUMINANT_F7_CIE1964;
            case 16:return ILLUMINANT_F11_CIE1931;
            case 17:return ILLUMINANT_F11_CIE1964;
            default:return BLACK;
        }
    }
}
