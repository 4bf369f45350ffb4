/*
 * Drives MainActivity and MainService together through StartApp, which sets the microphone
 * permission, installs ToneMicrophone and binds the service. The tests cover a launch that records
 * into a raw file, and a stop that leaves one WAV file whose header and samples are checked byte
 * by byte. They also cover the permission request and its answers, and the two menu entries that
 * load pages into the WebView. Real sleeps are needed because each ToneMicrophone read blocks for
 * its buffer's playback time.
 */
package jp.eldeza.apli.instantrecsoundbackground;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the take name stored under selFileName in the app's private preferences, or null if
     * none is stored.
     */
    private static String takeName(StartApp app) {
        return app.activity.getSharedPreferences("instantrecsoundbackground", Context.MODE_PRIVATE)
                .getString("selFileName", null);
    }

    @Test
    public void launchRecordsIntoRawFileAndShowsItsName() throws Exception {
        StartApp app = StartApp.launch(true);
        String name = takeName(app);
        // The name must be Voice_, eight digits, an underscore and six digits, and the screen must
        // show only that name and the stop symbol.
        assertTrue(name, name.matches("Voice_\\d{8}_\\d{6}"));
        assertEquals(Arrays.asList(name, "■"), app.screen());
        assertEquals("録音を開始しました", ShadowToast.getTextOfLatestToast());
        // Real time has to pass before audio reaches the raw file, since each read sleeps for as
        // long as its buffer lasts.
        Thread.sleep(1200);
        assertTrue(new AccessSDCard(app.activity).getFile(name + ".raw").length() > 0);
        app.press("■");
    }

    @Test
    public void stopSavesWavFromTheMicrophoneAndCloses() throws Exception {
        StartApp app = StartApp.launch(true);
        Thread.sleep(1200);
        app.press("■");

        String name = takeName(app);
        AccessSDCard folder = new AccessSDCard(app.activity);
        // After stopping, the raw file is expected to be gone, leaving the WAV of the same name as
        // the only file.
        assertEquals(Collections.singletonList(name + ".wav"), folder.getFileList());
        byte[] wav = folder.readBytesToSD(name + ".wav");
        int size = wav.length - 44;
        assertTrue(size > 0);
        // A 44-byte PCM WAV header: the RIFF size is the data size plus 36, then a 16-byte fmt
        // chunk, format 1, one channel, 8000 Hz, byte rate 16000 (8000 × 2 bytes), block align 2,
        // 16 bits, and the data size; for 16000 data bytes the RIFF field is 16036.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes()).putInt(size + 36).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(size);
        assertArrayEquals(header.array(), Arrays.copyOf(wav, 44));
        ByteBuffer samples = ByteBuffer.wrap(wav, 44, size).order(ByteOrder.LITTLE_ENDIAN);
        // Sample i must equal the tone at index i, so the data has to begin at the first recorded
        // sample, with none dropped or reordered.
        for (int i = 0; samples.hasRemaining(); i++) {
            assertEquals(ToneMicrophone.tone(i, 8000), samples.getShort());
        }

        assertEquals("録音を終了しました", ShadowToast.getTextOfLatestToast());
        assertEquals(MainService.class.getName(), shadowOf(app.activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(app.activity.isFinishing());

        // ■ before the service has connected
        StartApp early = new StartApp();
        // The activity is only created, so no service has connected; stop must still finish the
        // activity and stop MainService.
        early.activity = Robolectric.buildActivity(MainActivity.class).create().get();
        early.press("■");
        assertTrue(early.activity.isFinishing());
        assertEquals(MainService.class.getName(), shadowOf(early.activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutPermissionAsksClosesAndRecordsNothing() {
        StartApp app = StartApp.launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(app.activity).getLastRequestedPermission();
        assertEquals(1000, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertTrue(app.activity.isFinishing());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(Collections.emptyList(), new AccessSDCard(app.activity).getFileList());

        // Built without create, so only the permission callback runs: a grant keeps the activity
        // open and a denial finishes it.
        MainActivity asked = Robolectric.buildActivity(MainActivity.class).get();
        asked.onRequestPermissionsResult(1000, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(asked.isFinishing());
        asked.onRequestPermissionsResult(1000, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(asked.isFinishing());
    }

    @Test
    public void menuPagesLoadTheirAddresses() {
        StartApp app = StartApp.launch(false);
        Menu menu = new RoboMenu(app.activity);
        app.activity.onCreateOptionsMenu(menu);
        assertEquals("プライバシーポリシー", menu.findItem(1).getTitle());
        assertEquals("ExampleDev Home Page", menu.findItem(2).getTitle());

        // Item 1 is expected to load its page with JavaScript off, and item 2 with it on.
        app.activity.onOptionsItemSelected(menu.findItem(1));
        WebView page = app.activity.findViewById(R.id.webview);
        assertEquals("https://apps.example/android_appli/ex/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        assertFalse(page.getSettings().getJavaScriptEnabled());

        app.activity.onOptionsItemSelected(menu.findItem(2));
        page = app.activity.findViewById(R.id.webview);
        assertEquals("https://apps.example/home/", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
    }
}
