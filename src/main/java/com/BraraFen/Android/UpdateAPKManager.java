/*
 * Reads the server's app list on a background thread, choosing the hk or cn host by MainActivity's
 * country, and compares its version with the installed versionCode. When the list is newer and
 * names a url, the package is downloaded into the external cache folder while MainActivity's
 * progress bar follows it. It is then opened with the system installer through ApkProvider. Every
 * other outcome, any exception included, ends by calling MainActivity.CheckBinupdate on the UI
 * thread.
 */
package com.BraraFen.Android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;

public class UpdateAPKManager
{
    private Context mContext;
    private Activity mActivity;

    public UpdateAPKManager(Context context, Activity activity)
    {
        this.mContext = context;
        this.mActivity = activity;
    }

    /**
     * 检查应用更新: a newer versionCode on the server is downloaded and handed to the system
     * installer; otherwise the patch update starts.
     */
    public void downloadApk()
    {
        new ApkCheckThread().start();
    }

    class ApkCheckThread extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                String country = MainActivity.getMainActivity().country;
                String WebUrl;
                if (country.equals("TW") || country.equals("HK")) //是港台
                {
                    WebUrl = "https://updates-hk.example/LIST/androidapk.xml";
                }else{
                    WebUrl = "https://updates-cn.example/LIST/androidapk.xml";
                }
                // A list without a version tag leaves 0, which is not newer than any installed
                // versionCode of 0 or more.
                int version = 0;
                String apkUrl = null;
                HttpURLConnection huc = (HttpURLConnection) new URL(WebUrl).openConnection();
                InputStream inStream = huc.getInputStream();
                XmlPullParser pullParser = Xml.newPullParser();
                pullParser.setInput(inStream, "UTF-8");
                // If a tag repeats, the last one read wins. Non-numeric version text makes
                // parseInt throw, which also leads to the patch update.
                for (int event = pullParser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = pullParser.next()) {
                    if (event == XmlPullParser.START_TAG && "version".equals(pullParser.getName())) {
                        version = Integer.parseInt(pullParser.nextText().trim());
                    } else if (event == XmlPullParser.START_TAG && "url".equals(pullParser.getName())) {
                        apkUrl = pullParser.nextText().trim();
                    }
                }
                inStream.close();

                int installed = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
                System.out.println("應用版本：" + installed + " 伺服器版本：" + version);
                // E.g. server 2 over installed 1 downloads. Server 1 over installed 1, or a list
                // with no url, goes on to the patch update.
                if (version > installed && apkUrl != null)
                {
                    // After the installer starts, CheckBinupdate is not called. A download that
                    // throws falls through to it instead.
                    install(download(apkUrl));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mActivity.runOnUiThread(() -> MainActivity.getMainActivity().CheckBinupdate());
        }
    }

    private File download(String apkUrl) throws Exception
    {
        MyProgress PBar = MainActivity.getMainActivity().PBar;
        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        // This is -1 when the server sends no length, and the percentage then stays 0.
        int length = connection.getContentLength();
        PBar.setMax(length);
        // The file is named after the last URL segment, so a URL ending in /game.apk gives
        // game.apk in the cache folder, where ApkProvider looks.
        File file = new File(mContext.getExternalCacheDir(), apkUrl.substring(apkUrl.lastIndexOf("/") + 1));
        try (InputStream is = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int done = 0;
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                done += len;
                PBar.setProgress(done);
                // The long multiply keeps done * 100 from overflowing int past about 21 MB. E.g.
                // 4096 of 8192 bytes shows 50%.
                PBar.setText("正在下载应用更新：" + (length > 0 ? done * 100L / length : 0) + "%");
            }
        }
        connection.disconnect();
        return file;
    }

    // 交給系統安裝程式
    private void install(File apk)
    {
        Uri uri = Uri.parse("content://" + ApkProvider.AUTHORITY + "/" + apk.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Gives the started installer read access to this one URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // install runs on ApkCheckThread, so the start is posted to the UI thread.
        mActivity.runOnUiThread(() -> mActivity.startActivity(intent));
    }
}
