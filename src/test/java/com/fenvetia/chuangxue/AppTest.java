package com.fenvetia.chuangxue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.server.AccountApi;
import com.fenvetia.chuangxue.server.BackendServer;
import com.fenvetia.chuangxue.utils.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in, started once in the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer server;
    private static int phones;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("chuangxue.base_url", server.baseUrl());
        }
    }

    @Before
    public void clearSession() {
        Constants.isLogin = false;
        Constants.user = null;
    }

    /** A new user on the server with a stored session, as a login leaves it. */
    protected JsonObject loggedInUser() {
        JsonObject user = AccountApi.newUser(server, newPhone(), "pass1234");
        JsonObject stored = new JsonObject();
        stored.add("user_id", user.get("user_id"));
        stored.add("mobile_phone", user.get("mobile_phone"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isLogin", true).putString("userData", stored.toString()).commit();
        Constants.isLogin = true;
        Constants.user = new Gson().fromJson(stored, User.class);
        return user;
    }

    protected static String newPhone() {
        return String.valueOf(13900000000L + (++phones));
    }

    /** Runs the main looper until the condition holds, while the io thread talks to the server. */
    protected static void waitUntil(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Waits for the next activity that the app starts, and gives its intent. */
    protected static Intent waitForStarted() {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for a toast with the given text. */
    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

}
