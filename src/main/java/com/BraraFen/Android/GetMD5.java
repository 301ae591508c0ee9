package com.BraraFen.Android;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class GetMD5 {
    /**
     * Lower-case hex MD5 of the file's bytes, as the update list writes it; null when the file
     * can't be read.
     */
    public static String getFileMD5(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder md5 = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps the leading zero, so each byte gives two digits (0x0a becomes "0a")
                // and the result is always 32 characters.
                md5.append(String.format("%02x", b));
            }
            return md5.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // Any read failure, a missing file included, gives null rather than a throw.
            return null;
        }
    }
}
