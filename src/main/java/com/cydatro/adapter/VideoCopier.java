/*
 * Copies the video behind a content Uri into the app's private files, under chatvideos, naming the
 * copy with the current time in milliseconds plus .mp4. The source is opened twice: once to count
 * its bytes against a 50 MB limit, and once to copy it. An oversized source or any failure returns
 * null; otherwise the destination path is returned.
 */
package com.cydatro.adapter;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class VideoCopier {
    // 最大视频大小 50MB
    private static final long maxVideoBytes = 50 * 1024 * 1024L;

    public String copyVideoToAppDir(Context context, Uri sourceUri) {
        // A size of 0 from an unreadable source does not stop the copy. The second open then
        // either fails or returns null, and null is returned.
        long size = getVideoSize(context, sourceUri);
        if (size > maxVideoBytes) {
            Log.e("VideoCopier", "Video size exceeds " + (maxVideoBytes / (1024 * 1024)) + "MB, reject. size=" + size);
            return null;
        }
        String dirPath = context.getFilesDir() + File.separator + "chatvideos" + File.separator;
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = System.currentTimeMillis() + ".mp4";
        String destPath = dirPath + fileName;
        try (InputStream inputStream = context.getContentResolver().openInputStream(sourceUri);
             OutputStream outputStream = new FileOutputStream(destPath)) {
            if (inputStream == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } catch (IOException e) {
            Log.e("VideoCopier", "copyVideoToAppDir error", e);
            return null;
        }
        return destPath;
    }

    private long getVideoSize(Context context, Uri uri) {
        // available() counts only what can be read without blocking, so the bytes are counted,
        // up to just past the limit.
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            if (inputStream == null) return 0;
            long size = 0;
            byte[] buffer = new byte[8192];
            int len;
            // Counting stops once more than the limit has been read, so the result is at most the
            // limit plus one 8192-byte chunk.
            while (size <= maxVideoBytes && (len = inputStream.read(buffer)) > 0) {
                size += len;
            }
            return size;
        } catch (IOException e) {
            Log.e("VideoCopier", "getVideoSize error", e);
            return 0;
        }
    }
}
