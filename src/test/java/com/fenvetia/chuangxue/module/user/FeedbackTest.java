package com.fenvetia.chuangxue.module.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvetia.chuangxue.AppTest;
import com.fenvetia.chuangxue.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTest {

    /** The media store as the picker's callers query it: the file path (DATA) of each picked image Uri. */
    public static class Images extends ContentProvider {
        static final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{paths.get(Integer.parseInt(uri.getLastPathSegment()))});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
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

    /** Picks the given number of real image files in the system picker that the screen started. */
    static void pickImages(Activity activity, int count) throws IOException {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Robolectric.setupContentProvider(Images.class, "test.images");
        ClipData clip = null;
        for (int i = 0; i < count; i++) {
            File file = File.createTempFile("pick", ".png", RuntimeEnvironment.getApplication().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGM4YWMDRAwQCgAlPgUBdJmUYAAAAABJRU5ErkJggg=="));
            }
            Images.paths.add(file.getPath());
            ClipData.Item item = new ClipData.Item(Uri.parse("content://test.images/" + (Images.paths.size() - 1)));
            if (clip == null) {
                clip = new ClipData("images", new String[]{"image/png"}, item);
            } else {
                clip.addItem(item);
            }
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
    }

    @Test
    public void sendsQuestionWithImages_thenListsShowsAndDeletesIt() throws IOException {
        JsonObject user = loggedInUser();
        ProblemActivity problem = Robolectric.buildActivity(ProblemActivity.class).setup().get();
        ((EditText) problem.findViewById(R.id.et_problem_name)).setText("张三");
        ((EditText) problem.findViewById(R.id.et_problem_phone)).setText(user.get("mobile_phone").getAsString());
        ((EditText) problem.findViewById(R.id.et_problem_description)).setText("书籍页面打不开");
        GridView grid = problem.findViewById(R.id.gv_problem_image);
        waitUntil(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        pickImages(problem, 2);
        problem.findViewById(R.id.tv_problem_submit_question).performClick();
        waitUntil(problem::isFinishing);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        JsonObject question = server.filter("questions", "user_id", user.get("user_id").getAsString()).get(0).getAsJsonObject();
        assertEquals("书籍页面打不开", question.get("content").getAsString());
        String[] images = question.get("image").getAsString().split(",");
        assertEquals(2, images.length);
        assertTrue(images[1].startsWith(server.host() + "/images/"));

        ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class).setup().get();
        RecyclerView list = reply.findViewById(R.id.rv_reply_list);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("未回复", ((TextView) list.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
        question.addProperty("is_back", 1);
        question.addProperty("content_back", "已修复，请更新后重试");
        list.getChildAt(0).performClick();
        Intent details = shadowOf(reply).getNextStartedActivity();
        ReplyDetailsActivity detail = Robolectric.buildActivity(ReplyDetailsActivity.class, details).setup().get();
        TextView replyText = detail.findViewById(R.id.tv_reply_content);
        waitUntil(() -> replyText.getText().length() > 0);
        assertEquals("已修复，请更新后重试", replyText.getText().toString());
        assertEquals("已回复", ((TextView) detail.findViewById(R.id.tv_status)).getText().toString());
        assertEquals("书籍页面打不开", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());
        assertEquals(2, ((LinearLayout) detail.findViewById(R.id.ll_feedback_area)).getChildCount());

        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> ShadowToast.showedToast("删除成功"));
        waitUntil(() -> list.getChildCount() == 0);
        assertEquals(0, server.filter("questions", "user_id", user.get("user_id").getAsString()).size());
    }

    @Test
    public void incompleteQuestionIsNotSent() throws IOException {
        loggedInUser();
        ProblemActivity problem = Robolectric.buildActivity(ProblemActivity.class).setup().get();
        View submit = problem.findViewById(R.id.tv_problem_submit_question);
        submit.performClick();
        assertEquals("填写内容不完整", ShadowToast.getTextOfLatestToast());
        ((EditText) problem.findViewById(R.id.et_problem_name)).setText("李四");
        ((EditText) problem.findViewById(R.id.et_problem_phone)).setText("13800000000");
        ((EditText) problem.findViewById(R.id.et_problem_description)).setText("只有一张图");
        GridView grid = problem.findViewById(R.id.gv_problem_image);
        waitUntil(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        pickImages(problem, 1);
        submit.performClick();
        assertEquals("请至少上传两张图片", ShadowToast.getTextOfLatestToast());
        assertTrue(!problem.isFinishing());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void listLoadsTheNextPageAndStopsAtTheEnd() {
        String userId = loggedInUser().get("user_id").getAsString();
        JsonArray questions = server.list("questions");
        for (int i = 1; i <= 11; i++) {
            JsonObject question = new JsonObject();
            question.addProperty("question_id", 1000 + questions.size());
            question.addProperty("user_id", userId);
            question.addProperty("content", "问题" + i);
            question.addProperty("image", "");
            question.addProperty("time", "2027-01-01 10:00:00");
            question.addProperty("is_back", 0);
            questions.add(question);
        }
        ActivityController<ReplyActivity> controller = Robolectric.buildActivity(ReplyActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.rv_reply_list);
        View refresh = controller.get().findViewById(R.id.srl);
        waitUntil(() -> list.getChildCount() == 10);
        assertEquals("问题11", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        pullUp(refresh);
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        pullUp(refresh);
        waitUntil(() -> list.getTranslationY() == 0);
        assertEquals(11, list.getAdapter().getItemCount());
    }

    /** Drags the content of a pull-to-refresh layout up, past its footer, and lets go. */
    static void pullUp(View layout) {
        long time = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 800}, {MotionEvent.ACTION_MOVE, 700},
                {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_UP, 100}}) {
            MotionEvent event = MotionEvent.obtain(time, time, step[0], 100, step[1], 0);
            layout.dispatchTouchEvent(event);
            event.recycle();
        }
    }
}
