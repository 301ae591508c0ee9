package com.BraraFen.Android;

import android.os.AsyncTask;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压下载的档案: unpacks a downloaded zip into outPath, keeping its entry paths. zipsize and
 * per (bytes of the zip read so far) drive the progress bar; when done the patch check goes on.
 */
public class UnZip extends AsyncTask<Void, Void, Void> {
    /**
     * Static and shared with ZipUtils, so two unpacks running at once would mix their counts.
     */
    public static int zipsize;
    public static int per;
    private final String zipPath;
    private final String outPath;

    public UnZip(String zipPath, String outPath) {
        this.zipPath = zipPath;
        this.outPath = outPath;
    }

    InputStream open() throws IOException {
        return new FileInputStream(zipPath);
    }

    /** The message that shows the progress. */
    int progressMessage() {
        return MainActivity.HANDLE_ZIPNOW;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try (InputStream in = open()) {
            // For a file this is the bytes not yet read, here the whole zip; it is an int.
            zipsize = in.available();
            per = 0;
            // Counts the zip's own bytes, not unpacked ones, so per ends near zipsize; each read
            // that returns data posts one progress message.
            ZipInputStream zip = new ZipInputStream(new FilterInputStream(in) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    if (n > 0) {
                        per += n;
                        Message message = Message.obtain();
                        message.what = progressMessage();
                        MainActivity.getMainActivity().handler.sendMessage(message);
                    }
                    return n;
                }
            });
            byte[] buffer = new byte[8192];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(outPath, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Entries can come without entries for their folders, so parents are made here.
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    int len;
                    // -1 marks the end of the current entry, not of the archive.
                    while ((len = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            // A broken zip stops the unpack quietly; files already written stay, and onPostExecute
            // still sets DownNext.
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The patch check thread waits on this before it records the file's MD5.
        UpdateBINManager.DownNext = true;
    }
}
