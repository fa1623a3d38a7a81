package com.obrara.christmas.litny;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.selmelia.mengine.lib.MFacebookManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.selmelia.mengine.lib.MFacebookManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends GameRun {
    static final String P = "MFacebookManager.nativeFacebookMessage(\"";
    static int users;
    String me;
    int seen;

    @Before
    public void up() throws Exception {
        // A fresh manager on this test's activity (an earlier test's GL thread and started screens are gone)
        Field f = MFacebookManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        initialize(startGame());
        FacebookLogout();
        idle();
        me = "u" + ++users;
    }

    String next() throws Exception {
        for (int t = 0; t < 500; t++, Thread.sleep(10)) {
            idle();
            List<String> l = sg();
            l.removeIf(s -> !s.startsWith(P));
            if (l.size() > seen) { String s = l.get(seen++); return s.substring(P.length(), s.length() - 2); }
        }
        throw new AssertionError("no message after " + seen + ": " + sg());
    }

    JSONObject nextObj(String name) throws Exception {
        JSONArray a = new JSONArray(next());
        assertEquals(name, a.get(0));
        return a.getJSONObject(1);
    }

    Intent started(String action, int code) {
        idle();
        IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, r.intent.getAction());
        assertEquals(code, r.requestCode);
        return r.intent;
    }

    void answer(Intent req, int result, String... extras) {
        Intent d = new Intent();
        for (int i = 0; i < extras.length; i += 2) d.putExtra(extras[i], extras[i + 1]);
        shadowOf(activity).receiveResult(req, result, d);
    }

    Intent loginScreen(String... perms) {
        FacebookLogin(perms, false);
        Intent i = started("com.facebook.LOGIN", 0xFB01);
        assertEquals(Arrays.asList(perms), i.getStringArrayListExtra("permissions"));
        return i;
    }

    void login(String id) throws Exception {
        answer(loginScreen("public_profile"), RESULT_OK, "user_id", id, "user_name", "N" + id);
        assertEquals("[\"Login\",{\"loginAnswer\":true,\"recoverySession\":false,\"canceled\":false}]", next());
    }

    @Test
    public void login() throws Exception {
        assertFalse(FacebookIsLogged());
        FacebookLogin(new String[0], true);
        assertEquals("[\"Login\",{\"loginAnswer\":false,\"recoverySession\":true}]", next());
        login(me);
        assertTrue(FacebookIsLogged());
        FacebookLogin(new String[0], true);
        assertEquals("[\"Login\",{\"loginAnswer\":true,\"recoverySession\":true}]", next());
        FacebookLogout();
        idle();
        assertFalse(FacebookIsLogged());
    }

    @Test
    public void loginCancelErrorExpired() throws Exception {
        answer(loginScreen("email"), RESULT_CANCELED);
        assertEquals("[\"Login\",{\"loginAnswer\":false,\"recoverySession\":false,\"canceled\":true}]", next());
        answer(loginScreen("email"), RESULT_OK, "error", "denied");
        assertEquals("[\"Login\",{\"loginAnswer\":false,\"recoverySession\":false,\"canceled\":false}]", next());
        login(me);
        Field f = AccessToken.class.getDeclaredField("expires");
        f.setAccessible(true);
        f.setLong(AccessToken.getCurrentAccessToken(), 0);
        assertFalse(FacebookIsLogged());
    }

    @Test
    public void graph() throws Exception {
        login(me);
        GraphRequest.addFriend(me, me + "a", "A", true);
        GraphRequest.addFriend(me, me + "b", "B", true);
        GraphRequest.addFriend(me, me + "c", "C", false);
        FacebookGetAccountInfo("me?fields=name");
        assertEquals("{\"name\":\"N" + me + "\",\"error\":false}", nextObj("AccountInfo").toString());
        FacebookGetFriends("me/friends?fields=name");
        assertEquals("{\"data\":[{\"name\":\"A\"},{\"name\":\"B\"}],\"paging\":{\"cursors\":{\"before\":\"" + me + "a\",\"after\":\"" + me + "b\"}},\"error\":false}", nextObj("FriendsInfo").toString());
        FacebookGetFriends("me/friends?fields=name&after_id=" + me + "a");
        assertEquals("[{\"name\":\"B\"}]", nextObj("FriendsInfo").getJSONArray("data").toString());
        FacebookGetInvitablesFriends("me/invitable_friends?fields=name");
        JSONObject o = nextObj("InvitableFriends");
        assertEquals("[{\"name\":\"C\"}]", o.getJSONArray("data").toString());
        assertFalse(o.has("error"));
    }

    @Test
    public void requests() throws Exception {
        String f = me + "f";
        login(me);
        FacebookSendRequest("{\"Method\":\"invite\",\"Title\":\"T\",\"Message\":\"M\",\"Recipients\":\"" + f + "\",\"data\":\"d\"}");
        Intent i = started("com.facebook.GAME_REQUEST", 0xFB03);
        assertEquals("T M [" + f + "] d", i.getStringExtra("title") + " " + i.getStringExtra("message") + " " + i.getStringArrayListExtra("recipients") + " " + i.getStringExtra("data"));
        answer(i, RESULT_OK, "to", f);
        assertEquals("[\"SendRequest\",{\"error\":false}]", next());
        FacebookGetAllRequests(f + "/apprequests");
        JSONObject o = nextObj("Requests");
        assertEquals(f, o.get("owner"));
        JSONObject r = o.getJSONArray("data").getJSONObject(0);
        assertEquals("M d " + me, r.get("message") + " " + r.get("data") + " " + r.getJSONObject("from").get("id"));
        login(f);
        FacebookGetAllRequests("");
        o = nextObj("Requests");
        assertEquals("me", o.get("owner"));
        assertEquals(r.get("id"), o.getJSONArray("data").getJSONObject(0).get("id"));
        FacebookDeleteRequest(r.getString("id"));
        assertEquals("[\"DeleteRequest\",{\"error\":false}]", next());
        FacebookGetAllRequests("");
        assertEquals(0, nextObj("Requests").getJSONArray("data").length());
    }

    @Test
    public void sendWithAndWithoutObjectId() throws Exception {
        String f = me + "f";
        login(me);
        FacebookSendRequest("{\"Method\":\"send\",\"Recipients\":\"" + f + "\"}");
        assertEquals("[\"SendRequest\",{\"error\":true}]", next());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        FacebookSendRequest("{\"Method\":\"send\",\"objectId\":\"o1\",\"Recipients\":\"" + f + "\"}");
        answer(started("com.facebook.GAME_REQUEST", 0xFB03), RESULT_OK);
        assertEquals("[\"SendRequest\",{\"error\":false}]", next());
        FacebookGetAllRequests(f + "/apprequests");
        JSONObject r = nextObj("Requests").getJSONArray("data").getJSONObject(0);
        assertEquals("o1 SEND", r.get("object_id") + " " + r.get("action_type"));
    }

    @Test
    public void share() throws Exception {
        FacebookShare("http://game/x");
        Intent i = started("com.facebook.SHARE", 0xFB02);
        assertEquals("http://game/x", i.getStringExtra("link"));
        answer(i, RESULT_OK);
        assertEquals("[\"Share\",{\"error\":false}]", next());
    }

    @Test
    public void publishWithGraph() throws Exception {
        login(me);
        FacebookPublishWithGraph("{\"message\":\"hi\"}");
        Intent i = started("com.facebook.LOGIN", 0xFB01);
        assertEquals(Arrays.asList("publish_actions"), i.getStringArrayListExtra("permissions"));
        answer(i, RESULT_OK, "user_id", me);
        assertEquals("FB_DIALOG_SUCCESS", next());
        FacebookPublishWithGraph("{\"message\":\"ho\"}");
        assertEquals("FB_DIALOG_SUCCESS", next());
        FacebookGetFriends("me/feed?fields=message");
        assertEquals("[{\"message\":\"hi\"},{\"message\":\"ho\"}]", nextObj("FriendsInfo").getJSONArray("data").toString());
    }

    @Test
    public void permissionLoginCancelOrErrorDropsPost() throws Exception {
        login(me);
        for (String e : new String[] {null, "no"}) {
            FacebookPublishWithGraph("{\"message\":\"hi\"}");
            answer(started("com.facebook.LOGIN", 0xFB01), e == null ? RESULT_CANCELED : RESULT_OK, "error", e);
            login(me);
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void appInvite() {
        FacebookAppInvite("http://app", "http://img");
        Intent i = started("com.facebook.APP_INVITE", 0xFB04);
        assertEquals("http://app http://img", i.getStringExtra("applink_url") + " " + i.getStringExtra("preview_image_url"));
    }

    @Test
    public void events() {
        FacebookLogPurchase(2.5f, "USD");
        FacebookLogCompletedTutorial("t1");
        FacebookLogSpentCredits(5f, "gem");
        FacebookLogAchievedLevel("3");
        FacebookLogEvent("custom");
        idle();
        List<String> l = new ArrayList<>();
        for (ShadowLog.LogItem e : ShadowLog.getLogsForTag("AppEventsLogger")) l.add(e.msg);
        assertEquals(Arrays.asList("fb_mobile_purchase value=2.5 params={fb_currency=USD}",
                "fb_mobile_tutorial_completion value=null params={fb_content_id=t1, fb_success=1}",
                "fb_mobile_spent_credits value=5.0 params={fb_content_id=gem, fb_content_type=product}",
                "fb_mobile_level_achieved value=null params={fb_level=3}",
                "custom value=null params={}"), l);
    }

    @Test
    public void graphWithoutTokenGivesError() throws Exception {
        FacebookGetAccountInfo("me?fields=id");
        FacebookGetFriends("me/friends?fields=id");
        FacebookGetInvitablesFriends("me/invitable_friends?fields=id");
        FacebookGetAllRequests("");
        FacebookGetAllRequests("x/apprequests");
        for (String n : new String[] {"AccountInfo", "FriendsInfo", "InvitableFriends", "Requests", "Requests"})
            assertEquals("[\"" + n + "\",{\"error\":true}]", next());
        FacebookDeleteRequest("x_1");
        assertEquals("[\"DeleteRequest\",{\"error\":true}]", next());
        FacebookPublishWithGraph("{}");
        assertEquals("FB_DIALOG_ERROR", next());
    }
}
