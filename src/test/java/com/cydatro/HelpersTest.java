/*
 * Checks the helpers directly, without starting the manager: MD5 hex, file slicing and its refused
 * ranges, PNG encoding with optional recycling, random ids and the device id.
 */
package com.cydatro;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;


import com.cydatro.adapter.Md5Util;
import com.cydatro.util.Counter;
import com.cydatro.util.DeviceIdUtil;
import com.cydatro.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** The helpers the script and the adapters call. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void md5GivesLowerHexDigest() {
        // The well-known MD5 digests of "abc" and of the empty string, in lower-case hex.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.md5(""));
    }

    @Test
    public void readFromFileSlicesAndRefusesBadRanges() throws Exception {
        File file = File.createTempFile("slice", ".bin");
        Files.write(file.toPath(), "0123456789".getBytes());
        String path = file.getPath();
        // Offset 2 with length 3 over "0123456789" gives bytes 2 to 4, "234"; length -1 means the
        // whole file but is accepted only from offset 0.
        assertEquals("234", new String(Util.readFromFile(path, 2, 3)));
        assertEquals("0123456789", new String(Util.readFromFile(path, 0, -1)));
        assertNull(Util.readFromFile(path, 1, -1));
        assertNull(Util.readFromFile(path, -1, 2));
        // A zero length is refused, and so is 8 plus 3, which runs past the ten bytes; a missing
        // file or a null path also gives null rather than throwing.
        assertNull(Util.readFromFile(path, 0, 0));
        assertNull(Util.readFromFile(path, 8, 3));
        assertNull(Util.readFromFile(path + ".missing", 0, 1));
        assertNull(Util.readFromFile(null, 0, 1));
    }

    @Test
    public void bitmapToPngEncodesAndRecycles() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        byte[] png = Util.bitmapToPng(bitmap, true);
        // A PNG begins with byte 0x89 followed by the letters PNG.
        assertEquals((byte) 0x89, png[0]);
        assertEquals("PNG", new String(png, 1, 3));
        assertTrue(bitmap.isRecycled());
        // The first call recycled the bitmap, so encoding it again gives null.
        assertNull(Util.bitmapToPng(bitmap, false));
        assertNull(Util.bitmapToPng(null, false));
    }

    @Test
    public void generateRandomIdKeepsLengthDigitsAndTable() {
        for (int i = 0; i < 50; i++) {
            String id = Counter.generateRandomId(false, 32);
            assertEquals(32, id.length());
            // Letters come from a to z without l, every 32-character id holds at least two digits,
            // and with true a length-2 id is all digits.
            assertTrue(id.matches("[0-9a-km-z]+"));
            assertTrue(id.replaceAll("[^0-9]", "").length() >= 2);
            assertTrue(Counter.generateRandomId(true, 2).matches("[0-9]{2}"));
        }
    }

    @Test
    public void deviceIdIsStable() {
        Context context = RuntimeEnvironment.getApplication();
        String id = DeviceIdUtil.getDeviceId(context);
        // Thirty-six characters of lower-case hex and dashes, the UUID text form, and the same
        // value on a second call.
        assertTrue(id.matches("[0-9a-f-]{36}"));
        assertEquals(id, DeviceIdUtil.getDeviceId(context));
    }
}
