/*
 * Checks the message list and detail screens against the test server. The test seeds ten class
 * messages and one community invitation, then waits for the four type tabs and their unread
 * counts. It pages the class list through a failed load, accepts the invitation, and feeds each
 * detail result back to the list to watch the counts and first page reload. It repeats this on a
 * recreated screen, and last closes the screen while an offline load fails.
 */
package com.fenvetia.chuangxue.module.home;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.fenvetia.chuangxue.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.fenvetia.chuangxue.module.home.CollegeTest.group;
import static com.fenvetia.chuangxue.module.home.CollegeTest.someone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends HomeAreaTest {

    /**
     * String.valueOf turns a tab with no text into "null" instead of throwing.
     */
    private static String tab(TabLayout tabs, int i) {
        return String.valueOf(tabs.getTabAt(i).getText());
    }

    /**
     * Fragments without a view yet are skipped; every fragment in the manager must have arguments,
     * or getArguments throws here.
     */
    private static RecyclerView messagesOfType(MsgListActivity list, int type) {
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (fragment.getArguments().getInt("type") == type && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.rv_msg_list);
            }
        }
        return null;
    }

    /** A message to the user, as the server keeps it. */
    private static JsonObject message(JsonObject user, int type, String title) {
        JsonObject message = new JsonObject();
        // The server hands out the next free id, so seeded messages never clash with those already
        // there.
        message.addProperty("id", server.nextId("messages"));
        message.add("user_id", user.get("user_id"));
        message.addProperty("type", type);
        message.addProperty("title", title);
        message.addProperty("image", "");
        message.addProperty("content", "<p>" + title + "</p>");
        message.addProperty("time", "2024-05-20 10:00:00");
        message.addProperty("is_button", 0);
        // An empty list of readers makes the message unread for the user.
        message.add("read_by", new JsonArray());
        return message;
    }

    @Test
    public void messagesByTypeAndAnInvitationAccepted() throws Exception {
        JsonObject community = group("communities", "消息测试社团", 20.0, 110.0, someone(0));
        JsonObject user = loggedInUser();
        for (int i = 1; i <= 10; i++) {
            server.list("messages").add(message(user, 4, "班级通知" + i));
        }
        JsonObject invitation = message(user, 3, "邀请您加入社团「消息测试社团」");
        // With is_button set and relation type 2 pointing at the community, the detail screen
        // offers to accept.
        invitation.addProperty("is_button", 1);
        invitation.addProperty("relation_type", 2);
        invitation.add("relation_id", community.get("community_id"));
        server.list("messages").add(invitation);

        ActivityController<MsgListActivity> screen = Robolectric.buildActivity(MsgListActivity.class, intent(MsgListActivity.class)).setup();
        MsgListActivity list = screen.get();
        TabLayout tabs = list.findViewById(R.id.tl_msg_list_tab);
        waitUntil(() -> tabs.getTabCount() == 4);
        assertEquals("系统消息(2)", tab(tabs, 0));
        assertEquals("社团消息(1)", tab(tabs, 2));
        // Eleven class messages are counted, one more than the ten seeded here.
        assertEquals("班级消息(11)", tab(tabs, 3));
        waitUntil(() -> messagesOfType(list, 1) != null && messagesOfType(list, 1).getAdapter().getItemCount() == 2);
        RecyclerView byPage = messagesOfType(list, 4);
        // The first page holds ten of the eleven.
        waitUntil(() -> byPage.getAdapter().getItemCount() == 10);
        SmartRefreshLayout refresh = (SmartRefreshLayout) byPage.getParent();
        // a failed load of the next page ends, and the next pull asks for that page again
        pullUpOffline(refresh);
        pullUp(refresh);
        waitUntil(() -> refresh.getState() == RefreshState.None);
        assertEquals(11, byPage.getAdapter().getItemCount());
        // back from a message the list starts again from its first page
        RecyclerView.ViewHolder row = byPage.getAdapter().createViewHolder(byPage, 0);
        byPage.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick();
        // Returning with RESULTCODE makes the list reload from its first page, back to ten rows.
        shadowOf(list).receiveResult(waitForStarted(), MsgDetailActivity.RESULTCODE, null);
        waitUntil(() -> byPage.getAdapter().getItemCount() == 10);

        RecyclerView messages = messagesOfType(list, 3);
        waitUntil(() -> messages.getAdapter().getItemCount() == 1);
        RecyclerView.ViewHolder item = messages.getAdapter().createViewHolder(messages, 0);
        ImageView image = item.itemView.findViewById(R.id.iv_msg_list_image);
        // The red picture stands in for one left by an earlier row in a reused holder.
        image.setImageDrawable(new ColorDrawable(Color.RED)); // the picture of a row bound before
        messages.getAdapter().bindViewHolder(item, 0);
        // The row reads title, type, time and the unread mark, each followed by a space from
        // texts().
        assertEquals("邀请您加入社团「消息测试社团」 社团消息 2024-05-20 10:00:00 未读 ", texts(item.itemView));
        // Binding must replace that picture even though this message's image is empty.
        assertNotEquals(Color.RED, ((ColorDrawable) image.getDrawable()).getColor());

        item.itemView.performClick();
        Intent opened = waitForStarted();
        // Starts the detail screen from the intent the click produced.
        MsgDetailActivity detail = start(MsgDetailActivity.class, opened);
        waitUntil(() -> text(detail, R.id.tv_msg_detail_type).equals("社团消息"));
        assertEquals("邀请您加入社团「消息测试社团」", text(detail, R.id.tv_msg_detail_title));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_msg_detail_accept).getVisibility());
        detail.findViewById(R.id.tv_msg_detail_accept).performClick();
        waitUntil(() -> text(detail, R.id.tv_msg_detail_accept).equals("已同意"));
        // Accepting adds the user to the community's members on the server.
        assertTrue(community.getAsJsonArray("members").contains(user.get("user_id")));

        // back in the list the message is read
        detail.onBackPressed();
        // Passes the result code that the back press set to the list, as the system would.
        shadowOf(list).receiveResult(opened, shadowOf(detail).getResultCode(), null);
        // The read invitation drops the community count from 1 to 0.
        waitUntil(() -> tab(tabs, 2).equals("社团消息(0)"));
        MsgDetailActivity again = start(MsgDetailActivity.class, opened);
        waitUntil(() -> text(again, R.id.tv_msg_detail_type).equals("社团消息"));
        // Once accepted, the invitation no longer shows the accept button.
        assertEquals(View.GONE, again.findViewById(R.id.tv_msg_detail_accept).getVisibility());

        // the screen recreated by the system keeps its lists, and a message read there updates the tabs
        MsgListActivity recreated = screen.recreate().get();
        TabLayout newTabs = recreated.findViewById(R.id.tl_msg_list_tab);
        waitUntil(() -> newTabs.getTabCount() == 4 && messagesOfType(recreated, 4) != null
                && messagesOfType(recreated, 4).getAdapter().getItemCount() == 10);
        RecyclerView restored = messagesOfType(recreated, 4);
        RecyclerView.ViewHolder first = restored.getAdapter().createViewHolder(restored, 0);
        restored.getAdapter().bindViewHolder(first, 0);
        first.itemView.performClick();
        Intent read = waitForStarted();
        MsgDetailActivity note = start(MsgDetailActivity.class, read);
        waitUntil(() -> text(note, R.id.tv_msg_detail_type).equals("班级消息"));
        shadowOf(recreated).receiveResult(read, MsgDetailActivity.RESULTCODE, null);
        // Reading one class message takes the count from 11 to 10.
        waitUntil(() -> tab(newTabs, 3).equals("班级消息(10)"));

        // closed while a load fails: the failure reaches no closed screen
        offline(true);
        pullUp((SmartRefreshLayout) restored.getParent());
        // Gives the background load time to fail before the screen closes.
        Thread.sleep(500);
        screen.pause().stop().destroy();
        // Delivers any failure posted to the main thread, and the test only passes if nothing
        // throws.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
