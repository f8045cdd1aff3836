/*
 * Covers the feedback flow. ProblemActivity collects a name, phone, description and images and
 * sends a question; ReplyActivity lists the user's questions in pages and deletes them;
 * ReplyDetailsActivity shows one question with its reply. Results are checked both on screen and
 * in the server's "questions" records. The tests also edit those records directly to stand in for
 * a reply or to seed eleven questions. The failure paths are missing fields, a single image,
 * images whose files vanish before compression, and a page load that fails offline.
 */
package com.fenvetia.chuangxue.module.user;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTest {

    @Test
    public void sendsQuestionWithImages_thenListsShowsAndDeletesIt() throws IOException {
        JsonObject user = loggedInUser();
        ProblemActivity problem = Robolectric.buildActivity(ProblemActivity.class).setup().get();
        ((EditText) problem.findViewById(R.id.et_problem_name)).setText("张三");
        ((EditText) problem.findViewById(R.id.et_problem_phone)).setText(user.get("mobile_phone").getAsString());
        ((EditText) problem.findViewById(R.id.et_problem_description)).setText("书籍页面打不开");
        GridView grid = problem.findViewById(R.id.gv_problem_image);
        // The grid starts with one child, the add-image cell, which is clicked to pick.
        waitUntil(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        // The last argument is the number of images: two here, one in the incomplete test, where
        // the two-image rule refuses it.
        pickImages(problem, 0xFF2B8CF0, 2, 2, 2);
        problem.findViewById(R.id.tv_problem_submit_question).performClick();
        // A successful submit finishes the screen, and the toast is read afterwards.
        waitUntil(problem::isFinishing);
        assertEquals("反馈成功", ShadowToast.getTextOfLatestToast());
        JsonObject question = server.filter("questions", "user_id", user.get("user_id").getAsString()).get(0).getAsJsonObject();
        assertEquals("书籍页面打不开", question.get("content").getAsString());
        // The image field is a comma-separated list of URLs, one per uploaded image, on the
        // server's /images/ path.
        String[] images = question.get("image").getAsString().split(",");
        assertEquals(2, images.length);
        assertTrue(images[1].startsWith(server.host() + "/images/"));

        ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class).setup().get();
        RecyclerView list = reply.findViewById(R.id.rv_reply_list);
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("未回复", ((TextView) list.getChildAt(0).findViewById(R.id.tv_status)).getText().toString());
        // The reply is written into the server's record before the details screen opens, so the
        // details fetch returns it.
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
        // One child per uploaded image.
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
        // Checked without waiting: the empty-form message comes straight from the click.
        assertEquals("填写内容不完整", ShadowToast.getTextOfLatestToast());
        ((EditText) problem.findViewById(R.id.et_problem_name)).setText("李四");
        ((EditText) problem.findViewById(R.id.et_problem_phone)).setText("13800000000");
        ((EditText) problem.findViewById(R.id.et_problem_description)).setText("只有一张图");
        GridView grid = problem.findViewById(R.id.gv_problem_image);
        waitUntil(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        pickImages(problem, 0xFF2B8CF0, 2, 2, 1);
        submit.performClick();
        assertEquals("请至少上传两张图片", ShadowToast.getTextOfLatestToast());
        assertTrue(!problem.isFinishing());

        // two images whose files are gone before the submit can't be compressed
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as on a device, a missing file decodes to no image
        grid.getChildAt(0).performClick();
        pickImages(problem, 0xFF2B8CF0, 2, 2, 2);
        // The copies of the picked images sit in the cache directory under names starting with
        // "picked". Deleting them makes compression fail at submit.
        for (File picked : problem.getCacheDir().listFiles((dir, name) -> name.startsWith("picked"))) {
            picked.delete();
        }
        submit.performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        waitForToast("上传错误，请重新上传");
        // The failure has to hide the wait dialog and make submit clickable again, leaving the
        // screen open for a retry.
        assertFalse(wait.isShowing());
        assertTrue(submit.isClickable());
        assertTrue(!problem.isFinishing());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void listLoadsTheNextPageStopsAtTheEndAndReloadsAfterADelete() throws Exception {
        String userId = loggedInUser().get("user_id").getAsString();
        JsonArray questions = server.list("questions");
        for (int i = 1; i <= 11; i++) {
            JsonObject question = new JsonObject();
            // Ids continue from the list's size, e.g. 1000 to 1010 when it starts empty.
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
        ViewGroup refresh = controller.get().findViewById(R.id.srl);
        // The first page holds ten questions, with the last seeded one at the top.
        waitUntil(() -> list.getChildCount() == 10);
        assertEquals("问题11", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        // a load of page 2 that fails as with no network: the next pull asks for page 2 again
        pullUpOffline(refresh);
        pullUp(refresh);
        waitUntil(() -> list.getAdapter().getItemCount() == 11);
        pullUp(refresh);
        // Pulling at the end adds nothing, so the wait is on the list sliding back to 0 rather
        // than on a count.
        waitUntil(() -> list.getTranslationY() == 0);
        assertEquals(11, list.getAdapter().getItemCount());

        // a delete with page 2 loaded reloads from page 1
        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the top question is deleted, the list reloads page 1: ten rows, now starting at
        // the tenth question.
        waitUntil(() -> list.getAdapter().getItemCount() == 10);
        assertEquals("问题10", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }
}
