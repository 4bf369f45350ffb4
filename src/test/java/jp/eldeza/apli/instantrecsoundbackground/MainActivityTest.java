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

    private static String takeName(StartApp app) {
        return app.activity.getSharedPreferences("instantrecsoundbackground", Context.MODE_PRIVATE)
                .getString("selFileName", null);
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
