/*
 * Hashes a file in 8 KB chunks with MD5 and compares the hex string with a stored checksum.
 */
package me.targa.iptvbr.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file's bytes as lower-case hex; null when the file cannot be read.
 */
public class ChecksumUtils {

    public static String calculate(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at the end of the file, which ends the loop.
            while ((read = in.read(buffer)) > 0)
                digest.update(buffer, 0, read);
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest())
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static boolean verify(String checksum, File file) {
        // A null checksum, or a file that fails to read, gives false.
        return checksum != null && checksum.equals(calculate(file));
    }
}
