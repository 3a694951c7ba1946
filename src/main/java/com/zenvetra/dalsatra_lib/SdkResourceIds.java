/*
 * Holds two integer resource ids, one given inline and one set at class initialization.
 */
package com.zenvetra.dalsatra_lib;

public final class SdkResourceIds {
    public static final int  nix_backup_scheme =                  0x7f140002;
    public static final int  nix_sdk_tracker;

    static {
        nix_sdk_tracker =                    0x7f140003;
    }
}
