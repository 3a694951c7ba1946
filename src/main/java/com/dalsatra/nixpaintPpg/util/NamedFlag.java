package com.dalsatra.nixpaintPpg.util;

// A selectable pair: label (the brand) and code (one of its collections)
public class NamedFlag {
    public String label;
    public String code;
    public boolean enabled = false;

    public NamedFlag(String label, String code) {
        this.label = label;
        this.code = code;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
