/*
 * Runs LanmeVan.getVirtualTVSKey end to end under Robolectric against a LoginServer in the same
 * JVM, reached by pointing the JVM-wide HTTP proxy properties at it. Each case sets the license
 * through the TvTencentSdk singleton, waits for one success or failure callback on a listener, and
 * checks the outcome along with the request URLs logged under the LanmeVan_TVSKey tag. The proxy
 * port is shared state: the stalled-server case swaps it and must restore it, or later cases would
 * talk to a socket that never answers.
 */
package com.LanmeVan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.lanvenex.video.ktsdk.TvTencentSdk;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import loginserver.LoginServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LanmeVanTest {
    private static LoginServer server;

    @BeforeClass
    public static void startLoginServer() throws Exception {
        // Port 0 lets the system pick a free port. The one account is vuid 42 with XOR key "vkey"
        // and access token "token", which the success case sends.
        server = new LoginServer(0, "42:vkey:token");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    private static class Result implements TvTencentSdk.OnTVSKeyListener {
        /**
         * Whichever callback fires first counts this down, and await makes the fields written on
         * the callback thread visible to the test thread.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String skey;
        int expire;
        int code;
        String msg;

        public void OnTVSKeySuccess(String strTvSkey, int expiredTime) {
            skey = strTvSkey;
            expire = expiredTime;
            done.countDown();
        }

        public void OnTVSKeyFaile(int failedCode, String failedMsg) {
            code = failedCode;
            msg = failedMsg;
            done.countDown();
        }
    }

    /**
     * Fails the test if neither callback arrives within 45 seconds, so every case also checks that
     * some result is reported.
     */
    private static Result getTVSKey(String license, boolean isDebug, long vuid, String vtokenKey, String accessToken)
            throws InterruptedException {
        TvTencentSdk.getmInstance().doExtraData("{\"license\":\"" + license + "\"}");
        Result result = new Result();
        LanmeVan.getVirtualTVSKey(RuntimeEnvironment.getApplication(), isDebug, vuid, vtokenKey, accessToken, result);
        assertTrue(result.done.await(45, TimeUnit.SECONDS));
        return result;
    }

    /**
     * Keeps only the log lines that mention requestUrl, one for each HTTP attempt, which is what
     * the retry counts below rely on.
     */
    private static List<String> requestUrls() {
        return ShadowLog.getLogsForTag("LanmeVan_TVSKey").stream().map(item -> item.msg)
                .filter(msg -> msg.contains("requestUrl")).collect(Collectors.toList());
    }

    @Test
    public void getsTheKeyTheServerIssued() throws Exception {
        Result result = getTVSKey("snm", false, 42, "vkey", "token");
        // The key must be the one the server generated and recorded for vuid 42, and 7200 is the
        // expire_in the server sends.
        assertEquals(server.issued.get("42"), result.skey);
        assertEquals(7200, result.expire);
        // License snm with isDebug false must lead to exactly one request, on the tv.aiseet host.
        assertEquals(List.of("[getVirtualTVSKey] requestUrl: http://tv.aiseet.atianqi.com/i-tvbin/open/get_sesskey"),
                requestUrls());
    }

    @Test
    public void refusalIsTriedThreeTimesThenReported() throws Exception {
        // Access token "wrong" makes the server answer code 1002. Three logged URLs mean the first
        // attempt plus two retries before the listener gets that code and message.
        Result result = getTVSKey("CIBN", true, 42, "vkey", "wrong");
        assertEquals(1002, result.code);
        assertEquals("access token refused", result.msg);
        assertEquals(3, requestUrls().size());
        // The check uses endsWith because the logged message has a prefix. License CIBN with
        // isDebug true must use the cibntv host.
        assertTrue(requestUrls().get(0).endsWith("http://1.tv.cp81.ott.cibntv.net/i-tvbin/open/get_sesskey"));
    }

    @Test
    public void stalledAnswerTimesOutAndIsReported() throws Exception {
        // Holds the accepted sockets so the connections stay open and each request waits for an
        // answer that never comes.
        List<Socket> held = new ArrayList<>();
        try (ServerSocket stalled = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) {
                        // accept throws once try-with-resources closes the server socket, which
                        // ends this thread.
                        held.add(stalled.accept());
                    }
                } catch (Exception e) {
                    // closed at the end of the test
                }
            }).start();
            System.setProperty("http.proxyPort", String.valueOf(stalled.getLocalPort()));
            // The result itself is not checked. The case passes as long as a callback arrives
            // after three attempts within getTVSKey's 45 seconds, so all three must time out in
            // that span.
            getTVSKey("snm", false, 42, "vkey", "token");
            assertEquals(3, requestUrls().size());
        } finally {
            // Restores the proxy port even when an assertion fails, because the property is global
            // and the other cases need the LoginServer.
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
    }

    @Test
    public void inputChecksFailAtOnce() throws Exception {
        // Codes 103, 104 and 105 come from a negative vuid, an empty access token and an empty
        // vtokenKey.
        assertEquals(103, getTVSKey("snm", false, -1, "vkey", "token").code);
        assertEquals(104, getTVSKey("snm", false, 42, "vkey", "").code);
        assertEquals(105, getTVSKey("snm", false, 42, "", "token").code);
        Context context = RuntimeEnvironment.getApplication();
        // The network is removed only after the argument checks, so those calls still run with a
        // network present.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(102, getTVSKey("snm", false, 42, "vkey", "token").code);
        // No logged URL means every one of these failures is reported before any HTTP request.
        assertTrue(requestUrls().isEmpty());
    }

    @Test
    public void secureRandStringIsFreshEachCall() {
        String first = LanmeVan.getSecureRandString();
        assertFalse(first.isEmpty());
        assertNotEquals(first, LanmeVan.getSecureRandString());
    }
}
