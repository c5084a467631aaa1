/*
 * Robolectric tests of the payment path, from GameActivity.pay through the store to a local HTTP
 * server. The server plays the game server at /pay and records each request as method, raw query
 * and body. signInAndPay signs in with Google, pays order o1, answers the store screen and waits
 * for the pay message sent from PayHelper's worker thread. setPaid decides whether a purchase is
 * reported, and status decides the server's answer; stopGameServer resets the static state after
 * each test.
 */
package com.pribemex.eow.byea;

import static com.pribemex.eow.byea.GameActivityTest.answer;
import static com.pribemex.eow.byea.GameActivityTest.messages;
import static com.pribemex.eow.byea.GameActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    static final String PAID = "{\"type\":\"pay\",\"code\":0,\"data\":{\"orderId\":\"o1\"}}";
    static final String NOT_PAID = "{\"type\":\"pay\",\"code\":-1,\"data\":{\"orderId\":\"o1\"}}";

    private HttpServer server;
    private String url;
    /**
     * Filled on the server's handler thread and read on the test thread, hence a thread-safe list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private int status = 200;

    @Before
    public void startGameServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pay", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A request without a query string records its raw query as "null".
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body);
            byte[] answer = "ok\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pay";
    }

    @After
    public void stopGameServer() {
        server.stop(0);
        // PayHelper is kept in a static field, so a set init flag would reach the next test.
        PayHelper.getApi().inited = false;
        InAppBillingService.setPaid(false);
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    private String order(boolean withExtraInfo) {
        // buyCount is a JSON number, yet it is posted as buyCount=1 like the strings.
        return "{\"orderId\":\"o1\",\"buyCount\":1,\"totalPrice\":\"0.99\",\"productName\":\"Gems\","
                + "\"productDesc\":\"100 gems\",\"gseId\":\"gems_100\",\"payCallbackUrl\":\"" + url + "\""
                + (withExtraInfo ? ",\"extraInfo\":\"x\"}" : "}");
    }

    /** Signs in with Google, pays and answers the store; the messages Unity got for the payment. */
    private String signInAndPay() throws InterruptedException {
        GameActivity activity = start(true);
        GameActivity.login("Google");
        answer(activity, GameActivity.GOOGLE_SIGN_IN, Activity.RESULT_OK,
                new Intent().putExtra("id", "g1").putExtra("token", "t1"));
        messages();
        GameActivity.pay(order(true));
        answer(activity, PayHelper.GOOGLE_PAY, Activity.RESULT_OK, new Intent());
        // Polls every 50 ms, at most 100 times (about five seconds); an unpaid order's message is
        // already logged, so the loop then ends at once.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
            Thread.sleep(50);
        }
        return messages();
    }

    @Test
    public void paidOrderIsPostedToGameServerAndReported() throws Exception {
        InAppBillingService.setPaid(true);
        assertEquals(PAID, signInAndPay());
        assertEquals(1, requests.size());
        // The token is a random UUID, so only its 36-character shape is matched; the space in
        // productDesc is form-encoded as +.
        assertTrue(requests.get(0), requests.get(0).matches("POST null orderId=o1&buyCount=1&totalPrice=0.99"
                + "&productName=Gems&productDesc=100\\+gems&gseId=gems_100&extraInfo=x&uid=g1&token=[0-9a-f-]{36}"));
    }

    @Test
    public void unpaidOrderFailsWithoutReachingGameServer() throws Exception {
        assertEquals(NOT_PAID, signInAndPay());
        assertEquals(0, requests.size());
    }

    @Test
    public void gameServerErrorFailsPayment() throws Exception {
        InAppBillingService.setPaid(true);
        status = 500;
        assertEquals(NOT_PAID, signInAndPay());
        assertEquals(1, requests.size());
    }

    @Test
    public void payFailsWithoutGooglePlayServices() {
        GameActivity activity = start(false);
        messages();
        GameActivity.pay(order(true));
        // Without Play services no store screen opens, and failure is reported at once.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(NOT_PAID, messages());
    }

    @Test
    public void orderWithoutAKeyOnlyLogs() {
        GameActivity activity = start(true);
        messages();
        GameActivity.pay(order(false));
        // An order lacking extraInfo is dropped before any screen opens, and no failure message
        // reaches Unity.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", messages());
    }

    @Test
    public void httpHelperReturnsBodyOrReportsError() throws Exception {
        List<String> outcomes = new CopyOnWriteArrayList<>();
        HttpHelper.Handler handler = new HttpHelper.Handler() {
            @Override
            public void OnSuccess(String result) {
                outcomes.add("success " + result);
            }

            @Override
            public void OnError(Exception e) {
                outcomes.add("error");
            }
        };
        // The body "ok\n" comes back as "ok", and "x y" is encoded as x+y.
        assertEquals("ok", HttpHelper.sendGet(url, "a=" + HttpHelper.urlEncodeUTF8("x y"), handler));
        assertEquals("ok", HttpHelper.sendPost(url, "b=2", handler));
        // The GET's empty body leaves a trailing space; the POST's missing query shows as null.
        assertEquals(List.of("GET a=x+y ", "POST null b=2"), requests);
        server.stop(0);
        // With the server stopped the post fails: an empty string is returned and OnError is
        // called.
        assertEquals("", HttpHelper.sendPost(url, "b=2", handler));
        // Checked with no wait, so each handler must run before its send returns.
        assertEquals(List.of("success ok", "success ok", "error"), outcomes);
    }
}
