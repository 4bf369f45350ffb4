package jp.eldeza.apli.instantrecsoundbackground;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The start of the app, with Robolectric standing in for Android. launch() does Android's part
 * and no more; start() launches the app, lets it record for a few seconds, prints the screen and
 * the app's folder, then presses ■. The README's start command runs it; its name keeps a plain
 * `mvn test` from running it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    public MainService service;
    public MainActivity activity;

    /**
     * Storage mounted, the microphone permission granted as the user would grant it (or not), the
     * stand-in microphone, MainService created with its binder handed to MainActivity's
     * bindService and its onStartCommand run for the intent that MainActivity starts, and
     * MainActivity launched through its lifecycle.
     */
    public static StartApp launch(boolean grantMicrophone) {
        Application application = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (grantMicrophone) {
            shadowOf(application).grantPermissions(Manifest.permission.RECORD_AUDIO);
        }
        ShadowAudioRecord.setSourceProvider(record -> new ToneMicrophone(record.getSampleRate()));

        StartApp app = new StartApp();
        Intent intent = new Intent(application, MainService.class);
        ServiceController<MainService> controller = Robolectric.buildService(MainService.class, intent).create();
        app.service = controller.get();
        shadowOf(application).setComponentNameAndServiceForBindService(intent.getComponent(), app.service.onBind(intent));
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);

        app.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        controller.withIntent(shadowOf(application).getNextStartedService()).startCommand(0, 1);
        return app;
    }

    /** The texts that the screen shows, in order, blank lines left out. */
    public List<String> screen() {
        List<String> texts = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the view on the screen that shows the given text. */
    public void press(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(android.R.id.content).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        StartApp app = launch(true);
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + app.screen());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        AccessSDCard folder = new AccessSDCard(app.activity);
        System.out.println("Files in " + folder.getPath() + ": " + folder.getFileList());
        app.press("■");
        System.out.println("After ■: " + folder.getFileList() + ", toast: " + ShadowToast.getTextOfLatestToast()
                + ", screen closing: " + app.activity.isFinishing());
    }
}
