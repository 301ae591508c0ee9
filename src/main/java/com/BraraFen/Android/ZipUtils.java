package com.BraraFen.Android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

/**
 * 解压内置的档案: unpacks a zip that the app ships in its assets, as UnZip does a downloaded one.
 */
public class ZipUtils extends UnZip {
    private final Context context;
    private final String assetName;

    public ZipUtils(Context context, String assetName, String outPath) {
        // No zip path: open() reads the asset instead.
        super(null, outPath);
        this.context = context;
        this.assetName = assetName;
    }

    @Override
    InputStream open() throws IOException {
        // zipsize and per are the statics UnZip shares, so this unpack must not run with another.
        return context.getAssets().open(assetName);
    }

    @Override
    int progressMessage() {
        return MainActivity.HANDLE_ZIPNOWS;
    }
}
