/*
 * Keeps downloaded files in the app's cache directory, each named by the MD5 hex of its source
 * URI. Every get first trims the directory, then downloads the URI to its key file only when that
 * file is missing, and returns a file Uri pointing at it. Trimming walks the files newest first
 * and deletes empty files and any file that would push the running total past MAX_CACHE_SIZE
 * bytes.
 */
package dranozo.sdk.utilities;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;

public class DiskCache {
    private final File cachePath;
    /**
     * Cap on the summed size of the files cleanCache keeps, in bytes.
     */
    private static final long MAX_CACHE_SIZE = 50_000_000;
    private static final Log log = new Log("DiskCache");

    public DiskCache(Context context)
    {
        cachePath = context.getCacheDir();
    }

    private static String MD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuffer sb = new StringBuffer();
            for (byte anArray : array) {
                // OR-ing with 0x100 forces three hex digits, so the substring always keeps exactly
                // two and pads small bytes: 0x0A becomes "10a" and then "0a".
                sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            log.error("Unable to generate hash of string: '" + text + "" + e.getMessage());
        }
        return null;
    }

    private void downloadToCache(File toCache, String uri) {
        log.debug("Downloading video from " + uri);
        // Both streams close when the block exits, and the copy moves one byte at a time through
        // the buffers.
        try (OutputStream bos = new BufferedOutputStream(new FileOutputStream(toCache));
             InputStream bis = new BufferedInputStream(new URL(uri).openStream())) {
            int aByte;
            while ((aByte = bis.read()) != -1) {
                bos.write(aByte);
            }
        } catch (IOException ex) {
            // Removing the partial file matters because get only checks exists(), so a truncated
            // file would otherwise be served instead of downloaded again.
            if (toCache != null) {
                toCache.delete();
            }
            // Pass the IOException on to the caller without declaring it
            throw sneakyThrow(ex);
        }
    }

    private void cleanCache() {
        File[] files = cachePath.listFiles();
        if (files == null) {
            return;
        }

        // Sort (newest first)
        Arrays.sort(files, (f1, f2) -> -Long.compare(f1.lastModified(), f2.lastModified()));

        long totalSize = 0;
        for (File file : files) {
            log.debug("Cache file " + file.getName() + " from: " + new Date(file.lastModified()) + " size: " + file.length() + " bytes");

            totalSize += file.length();
            // Example, newest first: a 30 MB file is kept, a 25 MB file brings the total to 55 MB
            // and is deleted, then a 10 MB file makes 40 MB and is kept, because deleted sizes are
            // taken back out of the total.
            if (totalSize > MAX_CACHE_SIZE || file.length() == 0) {
                log.debug("Deleting cache file " + file.getName() + " " + file.length() + " bytes to keep total cache below " + MAX_CACHE_SIZE);
                totalSize -= file.length();
                file.delete();
            }
        }
    }

    public Uri get(String uri) {
        // Trimming runs before the lookup, so the cached file for this very URI can be deleted
        // here and downloaded again.
        cleanCache();

        String key = MD5(uri);
        File toCache = new File(cachePath, key);

        if (!toCache.exists()) {
            downloadToCache(toCache, uri);
        }

        return Uri.fromFile(toCache);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
