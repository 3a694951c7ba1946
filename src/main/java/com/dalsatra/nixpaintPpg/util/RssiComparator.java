/*
 * Compares b's RSSI with a's, so sorting puts higher values first, e.g. -40 before -70.
 */
package com.dalsatra.nixpaintPpg.util;

import java.util.Comparator;

// Strongest signal first
public class RssiComparator implements Comparator<ScanEntry<?, Integer, ?>> {
    @Override
    public int compare(ScanEntry<?, Integer, ?> a, ScanEntry<?, Integer, ?> b) {
        return Integer.compare(b.rssi, a.rssi);
    }
}
