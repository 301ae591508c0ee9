package com.BraraFen.Android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class CheckAuthority {
    /**
     * 检查存储权限: below Android 11 the old shared "/BraraFen" folder needs
     * WRITE_EXTERNAL_STORAGE, asked for with request code 9 (MainActivity.onRequestPermissionsResult
     * calls this again). From Android 11 on the app only uses its own folders.
     */
    public static void CheckAuthority(Context context, Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            System.out.println("請求外部存儲權限");
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 9);
            // The start stops here and goes on only when the permission answer calls this method
            // again.
            return;
        }
        // The activity must be a MainActivity, or this cast throws ClassCastException.
        MainActivity main = (MainActivity) activity;
        main.CheckInstallsApk();
        main.GetInstallsApk();
    }
}
