/*
 * Checks MainService directly. onStartCommand goes foreground with a notification only after the
 * microphone permission is granted. play calls on a saved take either produce or hold back the
 * completion toast as the main looper advances.
 */
package jp.eldeza.apli.instantrecsoundbackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @Test
    public void goesForegroundOnlyWithThePermission() {
        Application application = RuntimeEnvironment.getApplication();
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        MainService service = Robolectric.buildService(MainService.class).create().get();
        Intent intent = new Intent(application, MainService.class);

        // Without the permission the call still returns START_NOT_STICKY, but it posts no
        // foreground notification and creates no channel.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 1));
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(notifications.getNotificationChannel("service"));

        shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The same service gets a new start id, and this time it must create the service channel
        // and post notification id 1 on it.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(intent, 0, 2));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("service", notification.getChannelId());
        assertEquals("service", notifications.getNotificationChannel("service").getId());
        assertEquals("アプリを開始しました", shadowOf(notification).getContentText());
        assertEquals(R.drawable.ic_launcher_background, notification.getSmallIcon().getResId());
    }

    @Test
    public void playsPausesAndStopsTheSavedTake() throws Exception {
        StartApp app = StartApp.launch(true);
        Thread.sleep(700);
        app.press("■");
        AccessSDCard folder = new AccessSDCard(app.service);
        // The stop leaves a single WAV, so the first listed name is that take.
        String wav = folder.getPath() + folder.getFileList().get(0);
        // Registers the WAV with a 500 ms duration and no preparation delay, so two seconds of
        // looper idle is enough for playback to finish.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), new ShadowMediaPlayer.MediaInfo(500, 0));

        app.service.play(2);
        // play(1) right after play(2) must keep the completion toast from appearing, so the stop
        // toast stays the latest.
        app.service.play(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("録音を終了しました", ShadowToast.getTextOfLatestToast());

        app.service.play(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("再生が完了しました", ShadowToast.getTextOfLatestToast());

        int shown = ShadowToast.shownToastCount();
        app.service.play(2);
        // play(5) after play(2) must also show no new toast, so the count stays unchanged.
        app.service.play(5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, ShadowToast.shownToastCount());
    }
}
