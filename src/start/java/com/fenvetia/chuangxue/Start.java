package com.fenvetia.chuangxue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.fenvetia.chuangxue.module.LauncherActivity;
import com.fenvetia.chuangxue.server.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the backend stand-in and has Robolectric play the system. It launches
 * LauncherActivity through MyApplication, starts each activity the app asks for as the system
 * would, prints each screen it passes, and saves target/start-screen.png of the last one.
 * -Dchuangxue.firstRun=false starts as after an earlier run (the intro pages already seen).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start(0);
        System.setProperty("chuangxue.base_url", server.baseUrl());
        System.out.println("backend stand-in at " + server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // the user grants what the app asks for, as on the system's permission dialogs
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
        if ("false".equals(System.getProperty("chuangxue.firstRun"))) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstLauncher", false).commit();
        }
        Activity screen = show(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        for (int quiet = 0; quiet < 100; quiet++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = show(Robolectric.buildActivity(type, next).setup().get());
                quiet = 0;
            } else if (next != null) {
                System.out.println("system screen: " + next);
            }
        }
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("last screen: " + screen.getClass().getSimpleName() + " (target/start-screen.png)");
        server.stop();
    }

    private static Activity show(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName());
        return activity;
    }
}
