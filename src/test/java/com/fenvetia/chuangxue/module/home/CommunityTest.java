/*
 * Covers the community screens using CollegeTest's helpers with the "communities" key. The tests
 * exercise the list with search, a member-count sort and a "my community" view that shows members,
 * paging that continues after failed loads, the detail screen's join, quit and dissolve, and
 * creating a community then editing it through ModifyCollegeActivity. confirm presses the positive
 * button of the newest AlertDialog wherever quitting or dissolving asks first. As in CollegeTest,
 * child screen results are handed back with receiveResult.
 */
package com.fenvetia.chuangxue.module.home;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.fenvetia.chuangxue.R;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.fenvetia.chuangxue.module.home.CollegeTest.first;
import static com.fenvetia.chuangxue.module.home.CollegeTest.group;
import static com.fenvetia.chuangxue.module.home.CollegeTest.pickUnreadable;
import static com.fenvetia.chuangxue.module.home.CollegeTest.search;
import static com.fenvetia.chuangxue.module.home.CollegeTest.someone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommunityTest extends HomeAreaTest {

    /**
     * Must be called after the click that opens the dialog, because it takes whichever dialog was
     * shown last.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void communitiesListSearchSortMyCommunityAndExit() {
        JsonObject user = loggedInUser();
        locate(user, 31.0, 121.0);
        JsonObject leader = someone(8);
        // The leader is listed first and so is the creator. The user, as second member, sees this
        // as their community in the header.
        JsonObject mine = group("communities", "甲社团T", 31.01, 121.0, leader, user);
        group("communities", "乙社团T", 31.0, 121.0, someone(1));
        CommunityActivity communities = start(CommunityActivity.class, intent(CommunityActivity.class));
        ListView list = communities.findViewById(R.id.lv_community_list);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        assertEquals("甲社团T", text(communities, R.id.tv_my_community_name));
        assertEquals(View.VISIBLE, communities.findViewById(R.id.rl_community_my_community).getVisibility());
        search(communities.findViewById(R.id.et_community_search), "社团T");
        waitUntil(() -> list.getAdapter().getCount() == 2 && first(list).contains("乙社团T"));
        // 甲 lies 0.01° north, about 1.11 km away. Its intelligence of 8 matches the leader's
        // value.
        assertTrue(row(list, 1).contains("甲社团T 人数:2 智力值:8 1.11km"));
        View number = communities.findViewById(R.id.ll_community_number_sort);
        // The first number click puts 乙, with 1 member, first. The second click reverses the order
        // so that 甲, with 2, leads.
        number.performClick();
        waitUntil(number::isClickable);
        assertTrue(first(list).contains("乙社团T 人数:1"));
        number.performClick();
        waitUntil(number::isClickable);
        assertTrue(first(list).contains("甲社团T 人数:2"));

        // my community's members, the leader marked
        ((EditText) communities.findViewById(R.id.et_community_search)).setText("");
        View myCommunity = communities.findViewById(R.id.tv_community_my_community);
        myCommunity.performClick();
        waitUntil(myCommunity::isClickable);
        // In member mode the leader's row comes first with the creator label visible, followed by
        // the user.
        assertTrue(row(list, 0).contains(leader.get("name").getAsString()));
        View leaderRow = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, leaderRow.findViewById(R.id.tv_community_is_creator).getVisibility());
        assertTrue(row(list, 1).contains(user.get("name").getAsString()));

        // In member mode the tv_nearby_item_invite control takes the user out. The screen finishes
        // and the user's id leaves the server's member array.
        communities.findViewById(R.id.tv_nearby_item_invite).performClick();
        waitUntil(communities::isFinishing);
        assertFalse(mine.getAsJsonArray("members").contains(user.get("user_id")));
    }

    @Test
    public void communitiesAndMembersPageOnAfterAFailedLoad() throws Exception {
        JsonObject user = loggedInUser();
        locate(user, 31.0, 121.0);
        // The user creates 分页社团0 with 20 more members of intelligence 1 to 20, and members[1] gets
        // sex 2. With 10 more communities, 11 match "分页社团".
        JsonObject[] members = new JsonObject[21];
        members[0] = user;
        for (int i = 1; i < members.length; i++) {
            members[i] = someone(i);
        }
        members[1].addProperty("sex", 2);
        group("communities", "分页社团0", 31.0, 121.0, members);
        for (int i = 1; i <= 10; i++) {
            group("communities", "分页社团" + i, 31.0, 121.0);
        }
        CommunityActivity communities = start(CommunityActivity.class, intent(CommunityActivity.class));
        ListView list = communities.findViewById(R.id.lv_community_list);
        SmartRefreshLayout refresh = communities.findViewById(R.id.srl);
        waitUntil(() -> list.getAdapter().getCount() > 0);
        // a narrower search first, so that the wait below sees the answer to the wider one
        search(communities.findViewById(R.id.et_community_search), "分页社团1");
        // "分页社团1" matches 分页社团1 and 分页社团10, giving 2.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        search(communities.findViewById(R.id.et_community_search), "分页社团");
        waitUntil(() -> list.getAdapter().getCount() == 10);
        // a load with no network ends, and the next one asks for the same page
        pullUpOffline(refresh);
        pullUp(refresh);
        // The offline pull and one real pull bring in the 11th community.
        waitUntil(() -> list.getAdapter().getCount() == 11);
        View mine = list.getAdapter().getView(0, null, list);
        // Row 0 is the user's own community, so its creator icon is visible.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.iv_community_create).getVisibility());
        // a sort starts again from the first page
        View number = communities.findViewById(R.id.ll_community_number_sort);
        number.performClick();
        waitUntil(number::isClickable);
        // A sort reloads page one, giving 10 rows again.
        assertEquals(10, list.getAdapter().getCount());
        search(communities.findViewById(R.id.et_community_search), "没有这个社团");
        waitForToast("没有内容");
        waitUntil(() -> list.getChildCount() == 0);

        // the members, in rows drawn before for other items
        ((EditText) communities.findViewById(R.id.et_community_search)).setText("");
        View myCommunity = communities.findViewById(R.id.tv_community_my_community);
        myCommunity.performClick();
        // The first member page holds 20 of the 21 members.
        waitUntil(() -> list.getAdapter().getCount() == 20);
        // The community row is reused for the leader. Its creator icon must become INVISIBLE and
        // its text must show the leader line.
        View leaderRow = list.getAdapter().getView(0, mine, list);
        assertEquals(View.INVISIBLE, leaderRow.findViewById(R.id.iv_community_create).getVisibility());
        assertTrue(texts(leaderRow).contains("社长 用户等级Lv:1 智力值:0"));
        // Row 1 reuses the leader's row and must hide the creator label. Row 2 reuses row 1 and
        // must show R.mipmap.nan2x.
        View femaleRow = list.getAdapter().getView(1, leaderRow, list);
        assertEquals(View.GONE, femaleRow.findViewById(R.id.tv_community_is_creator).getVisibility());
        ImageView sex = list.getAdapter().getView(2, femaleRow, list).findViewById(R.id.iv_community_sex);
        assertEquals(R.mipmap.nan2x, shadowOf(sex.getDrawable()).getCreatedFromResId());
        pullUpOffline(refresh);
        pullUp(refresh);
        // After an offline pull the next pull must fetch the last member, giving 21, with the user
        // still first.
        waitUntil(() -> list.getAdapter().getCount() == 21);
        assertTrue(row(list, 0).contains(user.get("name").getAsString()));

        // back to the communities with no network: no member rows drawn as communities
        offline(true);
        myCommunity.performClick();
        waitUntil(myCommunity::isClickable);
        // Switching back while offline must leave no rows at all.
        assertEquals("", rows(list));
    }

    @Test
    public void communityDetailJoinsQuitsShowsMembersAndItsCreatorDissolvesIt() {
        JsonObject user = loggedInUser();
        locate(user, 23.13, 113.32);
        JsonObject leader = someone(3);
        // The leader has sex 3 and the user sex 2. For a non-member the nearby link is hidden.
        leader.addProperty("sex", 3);
        user.addProperty("sex", 2);
        JsonObject community = group("communities", "加入测试社团", 23.13, 113.32, leader);
        Intent open = intent(CommunityDetailActivity.class).putExtra("community_id", community.get("community_id").getAsInt());
        CommunityDetailActivity detail = start(CommunityDetailActivity.class, open);
        waitUntil(() -> text(detail, R.id.tv_community_detail_number).equals("人数:1"));
        assertEquals("加入社团", text(detail, R.id.tv_community_detail_join));
        assertEquals(View.GONE, detail.findViewById(R.id.rl_community_detail_people_nearby).getVisibility());
        detail.findViewById(R.id.tv_community_detail_join).performClick();
        waitUntil(() -> text(detail, R.id.tv_community_detail_join).equals("退出社团"));

        detail.findViewById(R.id.rl_community_detail_people_list).performClick();
        MemberActivity members = start(MemberActivity.class, waitForStarted());
        ListView memberList = members.findViewById(R.id.lv_student_list);
        waitUntil(() -> memberList.getAdapter().getCount() == 2);
        assertTrue(row(memberList, 1).contains(user.get("name").getAsString()));
        View hidden = memberList.getAdapter().getView(0, null, memberList);
        // The user's row reuses the leader's row, and its sex icon must be visible there.
        View female = memberList.getAdapter().getView(1, hidden, memberList);
        assertEquals(View.VISIBLE, female.findViewById(R.id.iv_student_sex).getVisibility());

        CommunityDetailActivity again = start(CommunityDetailActivity.class, open);
        waitUntil(() -> text(again, R.id.tv_community_detail_number).equals("人数:2"));
        again.findViewById(R.id.rl_community_detail_people_nearby).performClick();
        // Nearby people opens with type 2 for a community.
        assertEquals(2, waitForStarted().getIntExtra("type", 0));
        // Quitting asks for confirmation, finishes the screen and leaves only the leader on the
        // server.
        again.findViewById(R.id.tv_community_detail_join).performClick();
        confirm();
        waitUntil(again::isFinishing);
        assertEquals(1, community.getAsJsonArray("members").size());

        // the creator's "out" dissolves it
        clearSession();
        // A fresh logged-in user creates this community. For the creator the out control dissolves
        // it, and after confirmation the server no longer has it.
        JsonObject own = group("communities", "将解散社团", 23.13, 113.32, loggedInUser());
        CommunityDetailActivity ownDetail = start(CommunityDetailActivity.class,
                intent(CommunityDetailActivity.class).putExtra("community_id", own.get("community_id").getAsInt()));
        waitUntil(() -> text(ownDetail, R.id.tv_community_detail_out).equals("解散社团"));
        assertEquals("修改社团", text(ownDetail, R.id.tv_community_detail_join));
        ownDetail.findViewById(R.id.tv_community_detail_out).performClick();
        confirm();
        waitUntil(ownDetail::isFinishing);
        assertNull(server.find("communities", "title", "将解散社团"));
    }

    @Test
    public void createCommunityThenModifyIt() throws Exception {
        JsonObject user = loggedInUser();
        locate(user, 23.13, 113.32);
        CommunityActivity communities = start(CommunityActivity.class, intent(CommunityActivity.class));
        communities.findViewById(R.id.tv_community_create).performClick();
        Intent opened = waitForStarted();
        CreateCommunityActivity create = start(CreateCommunityActivity.class, opened);
        ((EditText) create.findViewById(R.id.et_create_community_name)).setText("新建测试社团");
        // A name alone gives "信息不完整". The description, image and address complete the form.
        create.findViewById(R.id.tv_create_community_create).performClick();
        waitForToast("信息不完整");
        ((EditText) create.findViewById(R.id.et_create_community_description)).setText("周末读书");
        pickUnreadable(create, create.findViewById(R.id.iv_create_community_image));
        pickImage(create, create.findViewById(R.id.iv_create_community_image));
        waitForToast("头像上传成功");
        pickFirst(create.findViewById(R.id.tv_create_community_province));
        pickFirst(create.findViewById(R.id.tv_create_community_city));
        pickFirst(create.findViewById(R.id.tv_create_community_area));
        create.findViewById(R.id.tv_create_community_create).performClick();
        waitForToast("创建成功");
        shadowOf(communities).receiveResult(opened, shadowOf(create).getResultCode(), null);
        // After the result, the header must name the new community as the user's.
        waitUntil(() -> text(communities, R.id.tv_my_community_name).equals("新建测试社团"));

        JsonObject community = server.find("communities", "title", "新建测试社团");
        CommunityDetailActivity detail = start(CommunityDetailActivity.class,
                intent(CommunityDetailActivity.class).putExtra("community_id", community.get("community_id").getAsInt()));
        waitUntil(() -> text(detail, R.id.tv_community_detail_join).equals("修改社团"));
        detail.findViewById(R.id.tv_community_detail_join).performClick();
        Intent modifying = waitForStarted();
        // Editing a community reuses ModifyCollegeActivity with type 2 and a "修改社团" title. Saving
        // the new description must show on the detail screen once the result is passed back.
        assertEquals(2, modifying.getIntExtra("type", 0));
        ModifyCollegeActivity modify = start(ModifyCollegeActivity.class, modifying);
        assertEquals("修改社团", text(modify, R.id.tv_modify_college_title));
        waitUntil(() -> text(modify, R.id.et_modify_college_description).equals("周末读书"));
        ((EditText) modify.findViewById(R.id.et_modify_college_description)).setText("周末读书，周日登山");
        modify.findViewById(R.id.tv_modify_college_create).performClick();
        waitForToast("修改成功");
        shadowOf(detail).receiveResult(modifying, shadowOf(modify).getResultCode(), null);
        waitUntil(() -> text(detail, R.id.tv_community_detail_stjs).equals("周末读书，周日登山"));
    }
}
