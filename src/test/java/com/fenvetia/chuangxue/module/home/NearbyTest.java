/*
 * Runs NearbyActivity against the test server after placing the logged-in user and four other
 * users at set coordinates; `at` writes the position into each user record. With type 1, the list
 * must show only the two users placed 0.01° and 0.02° north of the user, nearest first. An invite
 * must stay on its own row when a row view is reused for another position, and it must leave a
 * message for the invited user on the server. With type 2, the same screen is opened for a user
 * with no community, and an invite only brings a toast.
 */
package com.fenvetia.chuangxue.module.home;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvetia.chuangxue.R;
import com.google.gson.JsonObject;

import org.junit.Test;

import static com.fenvetia.chuangxue.module.home.CollegeTest.group;
import static com.fenvetia.chuangxue.module.home.CollegeTest.someone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class NearbyTest extends HomeAreaTest {

    /**
     * Writes the position into the given record itself and returns that record, so a call can wrap
     * `someone(...)` and be kept or dropped in one expression.
     */
    private static JsonObject at(JsonObject user, double lat, double lng) {
        user.addProperty("lat", lat);
        user.addProperty("lng", lng);
        return user;
    }

    @Test
    public void nearbyPeopleAreListedNearestFirstAndAnInviteLeavesThemAMessage() {
        // The far user and the user placed in the user's own college group are left out: the list
        // waits for a count of exactly 2.
        JsonObject user = loggedInUser();
        locate(user, 40.0, 100.0);
        JsonObject near = at(someone(12), 40.02, 100.0);
        JsonObject nearer = at(someone(3), 40.01, 100.0);
        nearer.addProperty("sex", 3);
        at(someone(0), 45.0, 100.0);
        group("colleges", "邀请测试学院", 40.0, 100.0, user, at(someone(0), 40.0, 100.0));

        NearbyActivity nearby = start(NearbyActivity.class, intent(NearbyActivity.class).putExtra("type", 1));
        ListView list = nearby.findViewById(R.id.lv_nearby_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        // Nearest comes first: `nearer` is 0.01° of latitude away, about 1.1 km, and `near` is
        // 0.02° away, about 2.2 km.
        assertTrue(row(list, 0).contains(nearer.get("recommend_id").getAsString() + " 学员等级:1 智力值:3"));
        assertTrue(row(list, 1).contains(near.get("recommend_id").getAsString()));

        // A null convertView makes the adapter build a fresh row, which is then reused below to
        // show other positions.
        View first = list.getAdapter().getView(0, null, list);
        TextView invite = first.findViewById(R.id.tv_nearby_item_invite);
        invite.performClick();
        assertEquals("已邀请", invite.getText().toString());
        // the row's view shown for the next one: that one is not invited, and shows its sex
        list.getAdapter().getView(1, first, list);
        assertEquals("邀请", invite.getText().toString());
        assertTrue(invite.isClickable());
        assertEquals(View.VISIBLE, first.findViewById(R.id.iv_nearby_item_sex).getVisibility());
        // Showing row 0 again in the same view must bring back its unclickable invited state, so
        // that state belongs to the item, not to the view.
        list.getAdapter().getView(0, first, list);
        assertFalse(invite.isClickable());
        // The invite is sent asynchronously, so the test polls the server until exactly one
        // message for the invited user exists.
        waitUntil(() -> server.filter("messages", "user_id", nearer.get("user_id").getAsString()).size() == 1);
        JsonObject message = server.filter("messages", "user_id", nearer.get("user_id").getAsString()).get(0).getAsJsonObject();
        assertEquals(2, message.get("type").getAsInt());
        assertEquals(1, message.get("is_button").getAsInt());
        assertTrue(message.get("title").getAsString().contains("邀请测试学院"));

        // with no community of one's own there is nothing to invite into
        NearbyActivity forCommunity = start(NearbyActivity.class, intent(NearbyActivity.class).putExtra("type", 2));
        ListView people = forCommunity.findViewById(R.id.lv_nearby_list);
        // This list must hold three people, one more than the type 1 list.
        waitUntil(() -> people.getAdapter().getCount() == 3);
        people.getAdapter().getView(0, null, people).findViewById(R.id.tv_nearby_item_invite).performClick();
        waitForToast("您还没有加入社团");
    }
}
