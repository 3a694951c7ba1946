package com.dalsatra.nixpaintPpg.util;

// A device found by a BLE scan, with its last signal strength and advertised name
public class ScanEntry<D, R, N> {
    public D device;
    public R rssi;
    public N name;

    public ScanEntry(D device, R rssi, N name) {
        this.device = device;
        this.rssi = rssi;
        this.name = name;
    }
}
