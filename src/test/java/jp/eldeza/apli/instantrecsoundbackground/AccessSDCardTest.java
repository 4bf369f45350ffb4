/*
 * Exercises AccessSDCard under Robolectric, with the external storage state forced before each
 * test. The first test round-trips text, a 3000-byte array and a file built by the Continue start,
 * write and end calls, then checks listing and deletion. The second test expects writes, stream
 * opening and reads to fail once storage reports unmounted.
 */
package jp.eldeza.apli.instantrecsoundbackground;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AccessSDCardTest {

    @Test
    public void storesAndReadsBackFiles() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AccessSDCard folder = new AccessSDCard(RuntimeEnvironment.getApplication());

        assertTrue(folder.writeStrToSD("hello", "b.txt", false));
        // The true flag appends, so the read returns both parts joined; false would have replaced
        // "hello".
        assertTrue(folder.writeStrToSD(" world", "b.txt", true));
        assertEquals("hello world", folder.readStrToSD("b.txt"));
        assertNull(folder.readStrToSD("missing.txt"));

        byte[] bytes = new byte[3000];
        // The cast wraps, so the array cycles through all 256 byte values; for example, index 200
        // is stored as -56.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) i;
        }
        assertTrue(folder.writeBytesToSD(bytes, "a.bin", false));
        assertArrayEquals(bytes, folder.readBytesToSD("a.bin"));

        // The stream from the start call is passed to each write and then to the end call, and
        // only after that are the three bytes read back.
        FileOutputStream stream = folder.ContinueStartBytesToSD("c.raw", false);
        assertTrue(folder.ContinueWriteBytesToSD(new byte[]{1, 2}, stream));
        assertTrue(folder.ContinueWriteBytesToSD(new byte[]{3}, stream));
        assertTrue(folder.ContinueEndBytesToSD(stream));
        assertArrayEquals(new byte[]{1, 2, 3}, folder.readBytesToSD("c.raw"));

        assertTrue(folder.writeStrToSD("hidden", ".d.txt", false));
        // The dot-prefixed file is expected to be left out, and the other names to come back in
        // alphabetical order.
        assertEquals(Arrays.asList("a.bin", "b.txt", "c.raw"), folder.getFileList());
        folder.delete("a.bin");
        assertFalse(folder.getFile("a.bin").exists());
        assertEquals(Arrays.asList("b.txt", "c.raw"), folder.getFileList());
    }

    @Test
    public void unmountedStorageFails() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        AccessSDCard folder = new AccessSDCard(RuntimeEnvironment.getApplication());
        assertFalse(folder.writeStrToSD("hello", "a.txt", false));
        assertNull(folder.ContinueStartBytesToSD("a.raw", false));
        assertNull(folder.readStrToSD("a.txt"));
    }
}
