/*
 * Drives the game's Twitter sign-in and status posting end to end against a local TwitterApiServer
 * and a small HTTP server that serves one fixed image. Before each test, freshProcess starts both
 * servers once per class, clears two static fields of MTwitterManager, starts the game and
 * registers callbacks that append outcomes such as "login ok;" to got. The login helper walks the
 * OAuth round trip through MTwitterActivity's WebView and hands that activity's result back to the
 * game activity. Each test then polls with await until got holds exactly the expected sequence,
 * and checks what the server recorded.
 */
package com.obrara.christmas.litny;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.selmelia.mengine.lib.MTwitterActivity;
import com.selmelia.mengine.lib.MTwitterManager;
import com.sun.net.httpserver.HttpServer;
import com.twitter.api.TwitterApiServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** Jobs 26 and 27 against the Twitter stand-in; twitter4j is pointed at it before its first use. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest extends GameRun {
    /**
     * Static so the servers outlive single tests: they are created by the first test of the class
     * and stopped once in stop.
     */
    static TwitterApiServer tw;
    static HttpServer img;
    static String imgUrl;
    /**
     * 5000 seeded random bytes, filled once at first setup; postWithImage compares the uploaded
     * size against this length.
     */
    static final byte[] IMG = new byte[5000];
    /**
     * Callbacks append in the order they fire, and await compares the whole string, so any extra,
     * missing or reordered callback fails the test.
     */
    final StringBuilder got = new StringBuilder();

    @Before
    public void freshProcess() throws Exception {
        // A null server marks the first test of the class.
        if (tw == null) {
            tw = new TwitterApiServer("Litny Player", "litny_player");
            tw.setSystemProperties();
            new Random(7).nextBytes(IMG);
            // Port 0 lets the system pick a free port, which is read back when imgUrl is built.
            img = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Only the path /img.png has a handler, so any other path, such as missing.png in
            // imageFailures, gets the HttpServer's 404.
            img.createContext("/img.png", ex -> {
                ex.sendResponseHeaders(200, IMG.length);
                ex.getResponseBody().write(IMG);
                ex.close();
            });
            img.start();
            imgUrl = "http://127.0.0.1:" + img.getAddress().getPort() + "/";
        }
        // Nulls the two static fields by reflection so no signed-in state or earlier request token
        // carries over from a previous test in the same JVM.
        for (String f : new String[] {"instance", "requestToken"}) {
            Field x = MTwitterManager.class.getDeclaredField(f);
            x.setAccessible(true);
            x.set(null, null);
        }
        // The game must be running first because initialize takes the started activity.
        startGame();
        MTwitterManager.initialize(activity);
        MTwitterManager.registerLoginCallback(cb("login"));
        MTwitterManager.registerUpdateStatusCallback(cb("post"));
    }

    @AfterClass
    public static void stop() {
        tw.stop();
        img.stop(0);
    }

    MTwitterManager.MTwitterCallback cb(String what) {
        return new MTwitterManager.MTwitterCallback() {
            public void onSuccess() { got.append(what + " ok;"); }
            public void onFailed() { got.append(what + " failed;"); }
        };
    }

    /**
     * Fails once 5 s pass; each pass runs idle and then parks 10 ms so network and background work
     * can move forward between checks.
     */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            LockSupport.parkNanos(10_000_000);
        }
    }

    void await(String results) {
        until(() -> got.toString().equals(results));
    }

    /** TwitterLogin; MTwitterActivity shows the auth URL; the browser lands on the URL given by toCallback. */
    void login(Function<String, String> toCallback) {
        // The result activity is polled for rather than checked once, since the login may start it
        // only after other work.
        MTwitterManager.TwitterLogin();
        until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Builds MTwitterActivity from the very intent the game started, so it sees the same
        // extras.
        MTwitterActivity page = Robolectric.buildActivity(MTwitterActivity.class, started).setup().get();
        ViewGroup content = page.findViewById(android.R.id.content);
        // Relies on the page's layout: the WebView is the first child of the first child of the
        // content view.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // The last loaded URL is the authorization page; browse fetches it from the server and
        // returns the redirect's Location, while a test can substitute a denied callback instead.
        String url = toCallback.apply(shadowOf(web).getLastLoadedUrl());
        // The page's client must intercept the callback URL; only then does the page set the
        // result passed on below.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        // Returns the page's result code and intent to the game activity, as Android would on
        // finishing the page.
        shadowOf(activity).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /**
     * Redirects are not followed so the 302's Location header can be read; any failure becomes an
     * AssertionError.
     */
    static String browse(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            assertEquals(302, c.getResponseCode());
            return c.getHeaderField("Location");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Assumes the server has recorded at least one post.
     */
    static TwitterApiServer.Post lastPost() {
        List<TwitterApiServer.Post> posts = tw.posts();
        return posts.get(posts.size() - 1);
    }

    @Test
    public void login() {
        login(TwitterTest::browse);
        await("login ok;");
        assertTrue(MTwitterManager.TwitterIsLogged());
        assertEquals("Litny Player", MTwitterManager.TwitterGetUserName());
        // signed in again in the same process: the used request token is not reused
        activity.getSharedPreferences("mtwitter_manager_pref", 0).edit().clear().commit();
        login(TwitterTest::browse);
        await("login ok;login ok;");
        assertTrue(MTwitterManager.TwitterIsLogged());
    }

    @Test
    public void postWithImage() {
        login(TwitterTest::browse);
        MTwitterManager.TwitterUpdateStatus("Merry Christmas!", imgUrl + "img.png");
        await("login ok;post ok;");
        assertEquals("Merry Christmas!", lastPost().text);
        assertEquals(IMG.length, lastPost().mediaSize);
    }

    @Test
    public void loginFailsWithoutRequestTokenOrVerifier() {
        // A result arriving with no prior TwitterLogin has no request token, so it must report
        // failure.
        activity.onActivityResult(MTwitterManager.WEBVIEW_REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("oauth_verifier", "v"));
        await("login failed;");
        // A callback URL carrying only denied and no verifier must also fail.
        login(url -> "litny://twitter-callback?denied=x");
        await("login failed;login failed;");
        assertFalse(MTwitterManager.TwitterIsLogged());
    }

    @Test
    public void storedLoginSucceedsWithoutNetwork() {
        // With the stored flag set, TwitterLogin succeeds at once and starts no activity.
        activity.getSharedPreferences("mtwitter_manager_pref", 0).edit().putBoolean("is_twitter_loggedin", true).commit();
        MTwitterManager.TwitterLogin();
        await("login ok;");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void imageFailures() {
        login(TwitterTest::browse);
        // The image fetch gets 404, yet the text is still posted, with mediaSize -1 recorded for
        // no attachment.
        MTwitterManager.TwitterUpdateStatus("text only", imgUrl + "missing.png");
        await("login ok;post ok;");
        assertEquals("text only", lastPost().text);
        assertEquals(-1, lastPost().mediaSize);
        // An unparsable image URL fails the post and the server records nothing new.
        MTwitterManager.TwitterUpdateStatus("bad url", "not a url");
        await("login ok;post ok;post failed;");
        assertEquals("text only", lastPost().text);
    }
}
