/*
 * Exercises the book reader. It checks that the title, author and HTML body load, that collecting
 * toggles, that a share is credited, that comments are posted through CommentActivity, and that
 * the reading countdown leaves a read record and a credit. open builds the reader for a course id,
 * text reads a TextView under a root view, and readRecord looks up a user's read record for one
 * book. Results from CommentActivity reach the reader only through an explicit receiveResult call,
 * which is how the tests imitate the framework returning from a screen.
 */
package com.fenvetia.chuangxue.module.books;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReadTest extends AppTest {

    /**
     * setup() takes the activity through create, start and resume. The controller is returned so
     * that callers can later pause, stop and destroy it.
     */
    private static ActivityController<ReadActivity> open(int courseId) {
        return Robolectric.buildActivity(ReadActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReadActivity.class)
                .putExtra(ReadActivity.COURSE_ID, courseId)).setup();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void readCollectShareAndComment() {
        JsonObject user = loggedInUser();
        ActivityController<ReadActivity> controller = open(1);
        ReadActivity read = controller.get();
        View root = read.getWindow().getDecorView();
        waitUntil(() -> text(root, R.id.tv_read_detail_title).equals("高效学习法"));
        assertEquals("作者：林立", text(root, R.id.tv_read_detail_author));
        // The body is read back from the WebView's last loadDataWithBaseURL call. It must contain
        // the book text and a width:100% style.
        String html = shadowOf(read.<WebView>findViewById(R.id.wv_read_detail_content)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("每天定一个小目标") && html.contains("style=\"width:100%\""));

        // collect, then uncollect: the button follows the server
        read.findViewById(R.id.tv_read_collection).performClick();
        // After collecting, the icon is hidden and one server row exists for the user. The second
        // click must bring the label back and leave zero rows.
        waitUntil(() -> text(root, R.id.tv_read_collection).equals("已收藏"));
        assertEquals(View.GONE, read.findViewById(R.id.ib_read_collection).getVisibility());
        assertEquals(1, server.filter("book_collections", "user_id", user.get("user_id").getAsString()).size());
        read.findViewById(R.id.tv_read_collection).performClick();
        waitUntil(() -> text(root, R.id.tv_read_collection).equals("加入收藏"));
        assertEquals(0, server.filter("book_collections", "user_id", user.get("user_id").getAsString()).size());

        // a completed share is credited
        read.findViewById(R.id.iv_read_detail_share).performClick();
        // The share opens a chooser. The credit is checked only after the "分享成功" toast.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(read).getNextStartedActivity().getAction());
        waitForToast("分享成功");
        // Sums the number field of this user's credit records titled "分享". The total must be 5.0,
        // within 0.001.
        double shared = 0;
        for (JsonElement record : server.filter("credit_records", "user_id", user.get("user_id").getAsString())) {
            shared += record.getAsJsonObject().get("title").getAsString().equals("分享") ? record.getAsJsonObject().get("number").getAsDouble() : 0;
        }
        assertEquals(5.0, shared, 0.001);

        // an empty comment is refused; a comment then shows on the book
        read.findViewById(R.id.tv_read_to_comment).performClick();
        // CommentActivity is built from the very intent the reader asked a result for, so its
        // result can be handed back below.
        ShadowActivity.IntentForResult toComment = shadowOf(read).getNextStartedActivityForResult();
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, toComment.intent).setup().get();
        comment.findViewById(R.id.tv_comment_submit).performClick();
        // An empty submit must only toast "请输入内容". Text is set after that and the screen must
        // finish.
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        comment.<EditText>findViewById(R.id.et_comment_content).setText("很实用的一本书");
        comment.findViewById(R.id.tv_comment_submit).performClick();
        waitUntil(comment::isFinishing);
        assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
        // Passing the comment screen's result code and intent lets the reader reload its comments,
        // which must show one row with the text and the user's name.
        shadowOf(read).receiveResult(toComment.intent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        ListView comments = read.findViewById(R.id.lv_read_detail_comments);
        waitUntil(() -> comments.getChildCount() == 1);
        assertEquals("很实用的一本书", text(comments.getChildAt(0), R.id.tv_comments_item_content));
        assertEquals(user.get("name").getAsString(), text(comments.getChildAt(0), R.id.tv_comments_item_name));
        controller.pause().stop().destroy();
    }

    @Test
    public void readingTimeIsReportedAndCredited() throws Exception {
        JsonObject user = loggedInUser();
        String userId = user.get("user_id").getAsString();
        ActivityController<ReadActivity> controller = open(2);
        TextView downtime = controller.get().findViewById(R.id.tv_read_downtime);
        // paused and resumed at once: the countdown still goes one a second
        waitUntil(() -> downtime.getVisibility() == View.VISIBLE);
        for (int i = 0; i < 3; i++) {
            controller.pause().resume();
        }
        int before = Integer.parseInt(downtime.getText().toString());
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(before - Integer.parseInt(downtime.getText().toString()) <= 3);
        // The countdown must reach 14 and then 7 or below while it is still visible.
        for (int left : new int[]{14, 7}) {
            waitUntil(() -> downtime.getVisibility() == View.VISIBLE && Integer.parseInt(downtime.getText().toString()) <= left);
        }
        // No record exists yet, so the read is reported only when the countdown ends.
        assertNull(readRecord(userId, "2"));
        waitUntil(() -> readRecord(userId, "2") != null);
        waitUntil(() -> downtime.getVisibility() == View.GONE);
        // The record stores time 20, and the credit is read from the same user object the test
        // holds, which must show 1.0.
        assertEquals(20, readRecord(userId, "2").get("time").getAsInt());
        assertEquals(1.0, user.get("credits").getAsDouble(), 0.001);
        controller.pause().stop().destroy();

        // read again the same day: no countdown
        ActivityController<ReadActivity> again = open(2);
        View title = again.get().findViewById(R.id.tv_read_detail_title);
        waitUntil(() -> title.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.get().findViewById(R.id.tv_read_downtime).getVisibility());
        again.pause().stop().destroy();

        // back before the book is in: no countdown runs for it
        TestScheduler held = new TestScheduler();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> held);
        ActivityController<ReadActivity> left = open(5);
        RxJavaPlugins.setIoSchedulerHandler(null);
        left.get().onBackPressed();
        left.pause().stop().destroy();
        // The held load is released after the screen has been backed out and destroyed. After
        // idling and 1.5 s, the countdown text must still be empty.
        held.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(left.get().getWindow().getDecorView(), R.id.tv_read_downtime));
    }

    @Test
    public void commentAfterAFailedLoadIsListed() throws Exception {
        loggedInUser();
        // Book 4 fails to load while offline. The network returns before the comment is posted,
        // and the comment must still be listed.
        offline(true);
        ActivityController<ReadActivity> controller = open(4);
        ReadActivity read = controller.get();
        waitForToast(read.getString(R.string.network_error));
        offline(false);
        read.findViewById(R.id.tv_read_to_comment).performClick();
        ShadowActivity.IntentForResult toComment = shadowOf(read).getNextStartedActivityForResult();
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, toComment.intent).setup().get();
        comment.<EditText>findViewById(R.id.et_comment_content).setText("值得一读");
        comment.findViewById(R.id.tv_comment_submit).performClick();
        waitUntil(comment::isFinishing);
        shadowOf(read).receiveResult(toComment.intent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
        ListView comments = read.findViewById(R.id.lv_read_detail_comments);
        waitUntil(() -> comments.getChildCount() == 1);
        assertEquals("值得一读", text(comments.getChildAt(0), R.id.tv_comments_item_content));
        controller.pause().stop().destroy();
    }

    /**
     * Returns the first read record of the user whose relation_id, read as a string, equals
     * bookId. Returns null when there is none, so a numeric id 2 matches "2".
     */
    private static JsonObject readRecord(String userId, String bookId) {
        for (JsonElement record : server.filter("read_records", "user_id", userId)) {
            if (record.getAsJsonObject().get("relation_id").getAsString().equals(bookId)) {
                return record.getAsJsonObject();
            }
        }
        return null;
    }
}
