/*
 * Runs the game's launcher screen. On creation it loads the layout, progress bar and asset font,
 * starts an Api client and hands control to CheckSimulator. Callbacks then push the startup along:
 * a storage grant leads to CheckAuthority; CheckInstallsApk moves old data and creates the APK
 * updater; GetInstallsApk secures install permission before downloading; CheckBinupdate starts
 * patch updates. Worker code reports progress through the handler, whose codes read static state
 * in UpdateBINManager, UnZip and ZipUtils to drive PBar. StartGame swaps this screen for
 * GameStart.
 */
package com.BraraFen.Android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import cn.ay.clinkapi.Api;

import java.io.File;
import java.util.Locale;

public class MainActivity extends Activity {
    public static Typeface tf;
    /**
     * Set in onCreate, so MakeText shows nothing useful if called before that.
     */
    private static Context ApplicationContext;
    /**
     * Holds the most recently constructed instance, which other classes reach through
     * getMainActivity.
     */
    private static MainActivity mainActivity;

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    public MainActivity() {
        mainActivity = this;
    }

    Api api = null;
    String country = Locale.getDefault().getCountry();

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        // PBar must be bound here, since every later step writes status text to it.
        this.PBar = findViewById(R.id.down_pb);
        ApplicationContext = this.getApplicationContext();
        tf = Typeface.createFromAsset(getAssets(), "RuiZiYunZiKuCuYuanTiGBK.ttf");
        String key = "YOUR_API_KEY";
        api = new Api();
        api.start(key);
        CheckSimulator.CheckSimulator(this, this);
    }

    /**
     * Shows a long toast centred on screen and shifted 200 pixels down, using the application
     * context so any class can call it.
     */
    public static void MakeText(String text) {
        Toast toast = Toast.makeText(ApplicationContext, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 200);
        toast.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only request code 9 is handled; any other code is ignored.
            case 9:
                // Only the first permission in the result is examined. An interrupted request
                // delivers empty arrays and is ignored; the pending request still answers.
                switch (permissions.length > 0 ? permissions[0] : "") {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            // With storage write granted, startup continues in CheckAuthority.
                            CheckAuthority.CheckAuthority(this, this);
                            System.out.println("同意外部存儲的自建目錄寫檔案");
                        } else {
                            System.out.println("拒絕外部存儲的自建目錄寫檔案");
                            // A denial closes this screen and then ends the whole process.
                            MainActivity.getMainActivity().finish();
                            System.exit(0);
                        }
                        break;
                }
                break;
        }
    }

    public void CheckInstallsApk() {
        // Before Android 11, game data may still sit in the shared "/BraraFen" folder. It is
        // moved into the app-specific directory so later code finds it there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            //11以下
            System.out.println("安卓11以下");
            String oldsdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            String oldgamepath = oldsdcardPath + "/BraraFen";
            // The target is the app-specific external files directory plus "/BraraFen".
            String NewsdcardPath = getApplicationContext().getExternalFilesDir("").getAbsolutePath() + "/BraraFen";
            System.out.println(oldsdcardPath);
            System.out.println(oldgamepath);
            System.out.println(NewsdcardPath);
            File oldgamepathFolder = new File(oldgamepath);
            //如果檔案存在
            if (oldgamepathFolder.exists()) {
                System.out.println("正在更新版本");
                PBar.setText("正在更新版本,请耐心等候！");
                myCut(oldgamepath, NewsdcardPath);
            }
        }
        // Created on every API level, after any move. GetInstallsApk and onActivityResult use this
        // field, so CheckInstallsApk must run before them.
        apkupdate = new UpdateAPKManager(this, this);
    }


    public void GetInstallsApk() {
        // From Android 8 each app needs its own permission to install packages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            System.out.println("適用版本");
            boolean haveInstallPermission = this.getPackageManager().canRequestPackageInstalls();
            if (haveInstallPermission == false) {
                PBar.setText("等待授权应用安装许可证");
                System.out.println("沒有安裝許可權");
                // The "package:" URI makes the settings screen open on this app's own entry.
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                startActivityForResult(intent, 10086);
            } else {
                System.out.println("有安裝許可權");
                PBar.setText("等待检查应用更新");
                // Permission already held, so the download starts at once.
                apkupdate.downloadApk();
            }
        } else {
            // Below Android 8 there is no per-app install permission to ask for.
            System.out.println("其他版本");
            PBar.setText("等待检查应用更新");
            apkupdate.downloadApk();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The unknown-sources settings screen returns RESULT_CANCELED even when the user allowed
        // installs there, so for 10086 the permission itself is checked as well.
        if (resultCode == RESULT_OK || (requestCode == 10086 && getPackageManager().canRequestPackageInstalls())) {
            // 10086 matches the request sent from GetInstallsApk.
            if (requestCode == 10086) {
                System.out.println("返回可安裝許可權");
                apkupdate.downloadApk();
            }
        }
    }


    public void CheckBinupdate() {
        PBar.setText("正在检查补丁更新,请稍后");
        binupdate = new UpdateBINManager(this, this);
    }


    /**
     * 开始游戏
     */
    public void StartGame() {
        // finish() removes this screen so Back does not return to the updater.
        Intent intent = new Intent(this, GameStart.class);
        startActivity(intent);
        finish();
    }

    /**
     * 下载更新进度条
     */
    public MyProgress PBar;
    UpdateAPKManager apkupdate;
    UpdateBINManager binupdate;

    /**
     * Values for msg.what that background work sends to the handler below.
     */
    public static final int DOWNLOAD_ERROR = 0x1;
    public static final int THREAD_ERROR = 0x2;
    public static final int DOWNLOAD_FINISH = 0x3;
    public static final int HANDLE_DOWNLOAD = 0x4;
    public static final int HANDLE_ZIPNOW = 0x5;
    public static final int DOWN_FILE = 0x6;
    public static final int HANDLE_ZIPNOWS = 0x7;
    /**
     * Built during construction on the main thread, so handleMessage runs there and may update
     * PBar directly.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLE_DOWNLOAD:
                    // The file name and byte count come from the entry at index Downnumber in the
                    // current update list.
                    PBar.setText("正在下载档案：" + UpdateBINManager.updatelists.get(UpdateBINManager.Downnumber).getFilename());
                    PBar.setProgress(UpdateBINManager.CurrentDownloadsSize);
                    break;

                case HANDLE_ZIPNOW:
                    // Only the bar moves here; the text keeps whatever was last set.
                    PBar.setMax(UnZip.zipsize);
                    PBar.setProgress(UnZip.per);
                    break;

                case HANDLE_ZIPNOWS:
                    PBar.setMax(ZipUtils.zipsize);
                    PBar.setProgress(ZipUtils.per);
                    PBar.setText("正在解压档案：" + UpdateBINManager.updatelists.get(UpdateBINManager.Downnumber).getFilename());
                    // Forces a redraw so the new text and progress appear together.
                    PBar.invalidate();
                    break;

                case DOWNLOAD_ERROR:
                    PBar.setText("下载失败DOWNLOAD_ERROR");
                    break;
                case THREAD_ERROR:
                    PBar.setText("下载失败THREAD_ERROR");
                    break;
                case DOWNLOAD_FINISH:
                    PBar.setText("下载进度：100%");
                    String downPath = getApplicationContext().getExternalCacheDir().getAbsolutePath();
                    String sdcardPath = getApplicationContext().getExternalFilesDir("").getAbsolutePath();
                    //开始解压下载的档案
                    PBar.setText("正在解压档案：" + UpdateBINManager.updatelists.get(UpdateBINManager.Downnumber).getFilename());
                    // The download sits in the external cache directory under the entry's file
                    // name, e.g. ".../cache/patch.zip", and is unpacked into the root of the
                    // external files directory.
                    String oldfile = downPath + "/" + UpdateBINManager.updatelists.get(UpdateBINManager.Downnumber).getFilename();
                    String path = sdcardPath + "/";
                    UnZip binUnZip = new UnZip(oldfile, path);
                    binUnZip.execute();
                    break;
            }
        }
    };

    /**
     * Moves a directory tree by renaming each file into file2, recreating subfolders and recursing
     * into them, then deleting each emptied source folder. A file whose rename fails stays behind,
     * and its folder then stays too, because File.delete does not remove a folder that still holds
     * entries.
     */
    public static void myCut(String file1, String file2) {
        File[] sourceFile = new File(file1).listFiles();  //源文件
        // The target is made first, so that files directly under file1 can be renamed into it.
        new File(file2).mkdirs();
        for (File file : sourceFile) {
            // Each listed path is file1 plus "/" plus the name, so skipping file1.length() + 1
            // characters leaves the entry's name relative to file1. For example,
            // "/a/BraraFen/x.bin" gives "x.bin".
            String oldFileName = file.getPath().substring(file1.length() + 1);   //源文件名字
            if (file.isDirectory()) {
                new File(file2 + "/" + oldFileName).mkdirs();   //创建目标文件夹
                // The first argument equals this entry's own path, so the recursion walks the same
                // subfolder.
                myCut(file1 + "/" + oldFileName, file2 + "/" + oldFileName);  //递归
                // Deleted only after the recursion has emptied it.
                file.delete();
            } else
                file.renameTo(new File(newDest(oldFileName, file2)));
        }
        // The source root goes last, once everything below it has been moved.
        new File(file1).delete();
    }

    /**
     * Joins target folder and name with "/", e.g. ("x.bin", "/b/BraraFen") gives
     * "/b/BraraFen/x.bin".
     */
    public static String newDest(String foldName, String file2) {
        return file2 + "/" + foldName;
    }

}
