package com.dalsatra.nixpaintPpg.util;

import android.net.Uri;

// DatabaseProvider takes the table from the last segment of these
public class ProviderUris {
    private static final String BASE = "content://com.dalsatra.nixpaintPpg.provider/";

    public static final Uri libraryUri = Uri.parse(BASE + "library_list");
    public static final Uri schemesUri = Uri.parse(BASE + "schemes_list");
    public static final Uri swatchesUri = Uri.parse(BASE + "swatches_list");
}
