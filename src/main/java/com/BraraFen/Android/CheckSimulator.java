package com.BraraFen.Android;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class CheckSimulator {
    /**
     * 检查模拟器: the game does not run on an emulator. On a device the start goes on with the
     * storage permission.
     */
    public static void CheckSimulator(Context context, Activity activity) {
        // Any one of these build markers counts as an emulator, so a device that matches one is
        // turned away too.
        if (Build.FINGERPRINT.startsWith("generic")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")) {
            System.out.println("模拟器");
            MainActivity.MakeText("本游戏无法在模拟器上运行");
            // Nothing else starts: no permission request and no update check.
            activity.finish();
        } else {
            CheckAuthority.CheckAuthority(context, activity);
        }
    }
}
