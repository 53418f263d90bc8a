/*
 * Turns an image content Uri into a downscaled, upright JPEG in the app's private files directory
 * and returns its path, or null when decoding or saving fails. compressImageUri runs the steps in
 * order. decodeSampledBitmap opens the Uri twice, first to read only the dimensions and then to
 * decode at a reduced sample size, and passes the bitmap through compressToSize. readExifRotation
 * then reads the EXIF orientation from the same Uri, rotateBitmap turns the bitmap upright, and
 * saveBitmapToFiles writes it out. No state is kept between calls.
 */
package com.cydatro.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ImageCompressor {

    /**
     * Rotation is read from the Uri rather than from the bitmap, because a Bitmap carries no EXIF
     * data. A null from decoding ends the call before any file is written.
     */
    public String compressImageUri(Context context, Uri imageUri) {
        Bitmap sampledBitmap = decodeSampledBitmap(context, imageUri);
        if (sampledBitmap == null) return null;

        int rotation = readExifRotation(context, imageUri);
        Bitmap finalBitmap = rotation > 0 ? rotateBitmap(sampledBitmap, rotation) : sampledBitmap;
        return saveBitmapToFiles(context, finalBitmap);
    }

    /**
     * Caps the decode at about 720 wide for landscape or 1080 tall otherwise by integer-dividing
     * the long side by its limit. Any failure, including a missing file, yields null.
     */
    private Bitmap decodeSampledBitmap(Context context, Uri imageUri) {
        final int maxWidth = 720;
        final int maxHeight = 1080;
        AssetFileDescriptor afd = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            afd = resolver.openAssetFileDescriptor(imageUri, "r");
            if (afd == null) return null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: fills outWidth and outHeight without allocating pixels, so large
            // images can be measured cheaply.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);
            // Closed here and reopened below, so the real decode reads from a fresh descriptor
            // rather than the one the bounds pass already consumed.
            afd.close();

            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;
            int inSampleSize = 1;

            // Example: 3000x2000 is landscape and wider than 720, giving 3000 / 720 = 4. 1500x4000
            // takes the height branch, giving 4000 / 1080 = 3. 2000x2000 is not wider than tall,
            // so the height branch gives 2000 / 1080 = 1 and it decodes at full size.
            if (imageWidth > imageHeight && imageWidth > maxWidth) {
                inSampleSize = imageWidth / maxWidth;
            } else if (imageHeight > maxHeight) {
                inSampleSize = imageHeight / maxHeight;
            }

            options.inSampleSize = inSampleSize > 0 ? inSampleSize : 1;
            options.inJustDecodeBounds = false;

            Log.i("adapter", "image:" + imageWidth + ", " + imageHeight);

            afd = resolver.openAssetFileDescriptor(imageUri, "r");
            if (afd == null) return null;

            Bitmap sampledBitmap = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);
            return compressToSize(sampledBitmap);
        } catch (FileNotFoundException e) {
            Log.e("adapter", "getBitmapFromUri: file not found", e);
            return null;
        } catch (Exception e) {
            Log.e("adapter", "getBitmapFromUri error", e);
            return null;
        } finally {
            // Closes whichever descriptor is still open. A close failure is only logged, so an
            // already computed result is still returned.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    Log.e("adapter", "close afd error", e);
                }
            }
        }
    }

    /**
     * Any IOException is logged and leaves the rotation at 0, so unreadable EXIF means no rotation
     * rather than a failure.
     */
    private int readExifRotation(Context context, Uri imageUri) {
        InputStream in = null;
        File tempFile = null;
        int rotation = 0;
        try {
            // From API 24 ExifInterface can read directly from a stream, so no copy is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                in = context.getContentResolver().openInputStream(imageUri);
                ExifInterface exif = new ExifInterface(in);
                rotation = rotationFromExif(exif);
            } else {
                // Older ExifInterface only reads from a file path, so copy the content to a temp file first.
                tempFile = File.createTempFile("exif_temp", ".jpg", context.getCacheDir());
                try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri);
                     FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, length);
                    }
                    outputStream.flush();
                }
                ExifInterface exif = new ExifInterface(tempFile.getAbsolutePath());
                rotation = rotationFromExif(exif);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The temp copy in the cache directory is removed whether or not EXIF parsing
            // succeeded.
            if (tempFile != null) tempFile.delete();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return rotation;
    }

    /**
     * Only the three pure rotations map to degrees. Mirrored or transposed orientations, a missing
     * tag (read as normal) and unknown values all give 0, so those images are left unrotated.
     */
    private int rotationFromExif(ExifInterface exif) {
        int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
        );
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * createBitmap sizes the result to the rotated bounds, so a 90 or 270 degree turn of 720x1080
     * yields 1080x720. Filtering is on for smoother resampling.
     */
    private Bitmap rotateBitmap(Bitmap source, int angle) {
        int width = source.getWidth();
        int height = source.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    }

    /**
     * Writes under filesDir/chatimgs/, creating the folder on first use. The file is named by the
     * current millisecond time plus .jpg and encoded at quality 90. Returns the full path, or null
     * on any exception.
     */
    private String saveBitmapToFiles(Context context, Bitmap bitmap) {
        String dirPath = context.getFilesDir() + File.separator + "chatimgs" + File.separator;
        Log.i("adapter File path:", dirPath);
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        String filePath = dirPath + fileName;
        try {
            FileOutputStream out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            return filePath;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Lowers the JPEG quality step by step while the encoded image is larger than 1 MB.
    private static Bitmap compressToSize(Bitmap bitmap) {
        // Starts from a full-quality encoding. Re-encoding happens only while the size in whole KB
        // exceeds 1024 (at least 1,049,600 bytes) and quality is above 70.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int quality = 99;
        while (baos.toByteArray().length / 1024 > 1024 && quality > 70) {
            baos.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            // Qualities tried are 99, 89 and 79. After 79 the counter drops to 69 and the loop
            // stops, so an image still over the limit keeps its quality-79 encoding.
            quality -= 10;
        }
        // The last encoding is decoded back into a bitmap, so its JPEG loss carries into the
        // pixels that saveBitmapToFiles encodes again later.
        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(bais, null, null);
    }
}
