/*
 * Base class for the Robolectric tests of the app. It starts one BackendServer for the whole JVM
 * and publishes its address in the chuangxue.base_url system property. Before each test it clears
 * the session held in Constants and resets the cached Retrofit service so that the service is
 * rebuilt against the server. Subclasses then use helpers that seed a logged-in user, run the main
 * looper until a condition holds, answer image pickers through a local content provider, and drive
 * a SmartRefreshLayout with touch gestures.
 */
package com.fenvetia.chuangxue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.fenvetia.chuangxue.bean.User;
import com.fenvetia.chuangxue.server.AccountApi;
import com.fenvetia.chuangxue.server.BackendServer;
import com.fenvetia.chuangxue.utils.Constants;
import com.fenvetia.chuangxue.utils.network.RetrofitService;
import com.fenvetia.chuangxue.utils.network.RetrofitUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the backend stand-in, started once in the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by every subclass; because it is only created while null, later test classes in the
     * same JVM reuse the first server and the data it holds.
     */
    protected static BackendServer server;
    /**
     * Counts the phone numbers handed out in this JVM, so each new user gets a different number.
     */
    private static int phones;

    @BeforeClass
    public static void startServer() throws IOException {
        // Each subclass runs its own @BeforeClass, so this check keeps a second server from
        // starting and replacing the published address.
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("chuangxue.base_url", server.baseUrl());
        }
    }

    @Before
    public void clearSession() {
        // These static fields outlive a test, so a session left by an earlier test would otherwise
        // leak into the next one.
        Constants.isLogin = false;
        Constants.user = null;
    }

    @Before
    public void online() throws Exception {
        // If an earlier test stopped while offline, this drops its broken service so the next
        // getService call builds one against the server again.
        offline(false);
    }

    /** Points the app's service at a closed port (each request fails as with no network), or back at the server. */
    protected static void offline(boolean off) throws Exception {
        // Null is what goes back online, because getService rebuilds whenever the field is null.
        RetrofitService service = null;
        if (off) {
            int port;
            // Opening a ServerSocket and closing it at once gives a port that nothing listens on,
            // so connections to it fail.
            try (ServerSocket closed = new ServerSocket(0)) {
                port = closed.getLocalPort();
            }
            // Retrofit requires a base URL that ends in a slash, which this one does.
            service = new Retrofit.Builder().baseUrl("http://127.0.0.1:" + port + "/index.php/")
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build().create(RetrofitService.class);
        }
        // The field is private and static, so it is reached by reflection, and set(null, ...)
        // writes the static value.
        Field field = RetrofitUtils.class.getDeclaredField("service");
        field.setAccessible(true);
        field.set(null, service);
    }

    /** A new user on the server with a stored session, as a login leaves it. */
    protected JsonObject loggedInUser() {
        // The returned object is read for user_id and mobile_phone, so it must carry both keys.
        JsonObject user = AccountApi.newUser(server, newPhone(), "pass1234");
        JsonObject stored = new JsonObject();
        stored.add("user_id", user.get("user_id"));
        stored.add("mobile_phone", user.get("mobile_phone"));
        // Using commit writes the preferences synchronously, so an activity created right after
        // this call already sees isLogin and userData.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isLogin", true).putString("userData", stored.toString()).commit();
        Constants.isLogin = true;
        // Gson fills only the two fields that User declares, from the same JSON that was stored.
        Constants.user = new Gson().fromJson(stored, User.class);
        return user;
    }

    protected static String newPhone() {
        // The pre-increment keeps the base number itself unused: the first call gives 13900000001
        // and the second gives 13900000002.
        return String.valueOf(13900000000L + (++phones));
    }

    /** Runs the main looper until the condition holds, while the io thread talks to the server. */
    protected static void waitUntil(Callable<Boolean> condition) {
        // Gives the condition ten seconds of wall time before the test fails.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Each pass runs the tasks queued on the main looper, which is where results
                // coming from the io thread are delivered. The condition is checked only after
                // that, and the 20 ms sleep gives the background threads time to make progress.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // An exception thrown inside the condition fails the test with that exception as its
            // cause, and it is not retried.
            throw new AssertionError(e);
        }
        // Reached only once the deadline has passed without the condition ever returning true.
        fail("condition not met in time");
    }

    /** Waits for the next activity that the app starts, and gives its intent. */
    protected static Intent waitForStarted() {
        // The one-element array lets the lambda keep the intent it took. getNextStartedActivity
        // removes the intent from the queue, so a second call would not return it again.
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for a toast with the given text. */
    protected static void waitForToast(String text) {
        // Only the latest toast is compared, so a matching toast left from before would also pass;
        // callers reset ShadowToast first when that matters.
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Answers the picker started last with count new images of the given size and colour, as content Uris. */
    protected static void pickImages(Activity screen, int color, int width, int height, int count) throws IOException {
        // Registers the provider so that the content Uris below resolve. The request being
        // answered must be the last activity started for a result, and it must be a pick.
        Robolectric.setupContentProvider(PickedImages.class, PickedImages.AUTHORITY);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());
        Intent result = new Intent();
        for (int i = 0; i < count; i++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Each image gets a slightly different colour. For example, a color of
                    // 0x112233 with count 3 gives 0x112233, 0x112253 and 0x112273.
                    image.setRGB(x, y, color + i * 0x20);
                }
            }
            // The Uri path is the file's absolute path, which is what PickedImages.query returns
            // as the DATA column.
            File file = File.createTempFile("picked", ".png", RuntimeEnvironment.getApplication().getCacheDir());
            ImageIO.write(image, "png", file);
            Uri uri = Uri.parse("content://" + PickedImages.AUTHORITY + file.getAbsolutePath());
            // The first Uri goes into both the data and the clip, and later ones are only added to
            // the clip, so callers that read either form find the picks. With count 0 the result
            // carries neither.
            if (i == 0) {
                result.setData(uri);
                result.setClipData(ClipData.newRawUri("", uri));
            } else {
                result.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        // Delivers the result as RESULT_OK to the activity that asked, as the picker would.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** Answers the picker started last with a content Uri whose file is gone, which, as on a phone, decodes to nothing. */
    protected static void pickMissingImage(Activity screen) {
        // Makes decoding fail on data that is not an image instead of giving a placeholder bitmap,
        // so the missing file decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Robolectric.setupContentProvider(PickedImages.class, PickedImages.AUTHORITY);
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // This file is never created, so opening the Uri finds nothing.
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png");
        Uri uri = Uri.parse("content://" + PickedImages.AUTHORITY + gone.getAbsolutePath());
        Intent result = new Intent().setData(uri);
        result.setClipData(ClipData.newRawUri("", uri));
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, result);
    }

    /** The media store as the picker's callers query it: the file path of a picked Uri. */
    public static class PickedImages extends ContentProvider {
        /**
         * Must match both the authority registered in setupContentProvider and the one built into
         * the picked Uris.
         */
        static final String AUTHORITY = "com.fenvetia.chuangxue.test.picked";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever projection is asked for, the answer is one row with one DATA column that
            // holds the Uri's path, which is the file path.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as PNG, matching the files that pickImages writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing can be inserted, deleted or updated; null and zero report that nothing
            // changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Scrolls the refresh layout's content to its end and drags it up past the footer: a load of the next page. */
    protected static void pullUp(ViewGroup refresh) {
        // The scrolling content is taken to be the layout's first child.
        View content = refresh.getChildAt(0);
        // Lists are moved to their last item, and an empty list would ask for position -1.
        if (content instanceof AbsListView) {
            ((AbsListView) content).setSelection(((AbsListView) content).getCount() - 1);
        } else if (content instanceof RecyclerView) {
            ((RecyclerView) content).scrollToPosition(((RecyclerView) content).getAdapter().getItemCount() - 1);
        } else {
            // Any other view is scrolled far enough to reach its end.
            content.scrollBy(0, 100000);
        }
        // The drag only counts as a load of the next page once the content cannot scroll down any
        // further.
        waitUntil(() -> !content.canScrollVertically(1));
        long now = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        // The gesture starts 10 px above the bottom edge and moves up 100 px and then 800 px,
        // lifting where the last move ended, with events 20 ms apart (0, 20, 40 and 60 ms).
        float y = refresh.getHeight() - 10f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] offsets = {0, -100, -800, -800};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(now, now + i * 20, actions[i], x, y + offsets[i], 0);
            refresh.dispatchTouchEvent(event);
            // Recycling returns the event to the pool once it has been dispatched.
            event.recycle();
        }
    }

    /** A pull-up with no network: waits until the refresh layout has ended the load, then goes back online. */
    protected static void pullUpOffline(ViewGroup refresh) throws Exception {
        // Going offline before the gesture makes the load request fail.
        offline(true);
        pullUp(refresh);
        // The None state means the layout has finished the failed load, so going back online
        // afterwards cannot serve that same request.
        waitUntil(() -> ((SmartRefreshLayout) refresh).getState() == RefreshState.None);
        offline(false);
    }

    /** Drags the refresh layout's content down from its top past the header: a refresh. */
    protected static void pullDown(ViewGroup refresh) {
        // Starts 10 px below the top and moves 100 px and then 800 px down, lifting at 810.
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {10, 110, 810, 810};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(now, now + i * 20, actions[i], refresh.getWidth() / 2f, ys[i], 0);
            refresh.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
