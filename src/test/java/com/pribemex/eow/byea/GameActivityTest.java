/*
 * Robolectric tests of GameActivity's static entry points for Unity: init on start, exit, Google
 * and Facebook login, and logout. Each test is judged by the messages Unity receives, the screens
 * started for a result and the toasts shown. The static helpers here are shared with PaymentTest
 * and UnityHost. messages() reads Unity's messages from log entries tagged "Unity" and clears the
 * log, so tests call it once after start to drop the init message.
 */
package com.pribemex.eow.byea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.Date;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    static final String LOGIN_FAILED = "{\"type\":\"login\",\"code\":-1,\"data\":{}}";
    static final String LOGOUT = "{\"type\":\"logout\",\"code\":0,\"data\":{}}";

    /**
     * Installing a package named com.google.android.gms is what makes GoogleApiAvailability report
     * Play services present; with false, GameActivity runs as on a device without them.
     */
    static GameActivity start(boolean googlePlayServices) {
        if (googlePlayServices) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        }
        return Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** The messages Unity got since the last call, one a line. */
    static String messages() {
        // Each entry's text is kept from after its first space, which leaves just the JSON
        // message.
        String messages = ShadowLog.getLogsForTag("Unity").stream()
                .map(log -> log.msg.substring(log.msg.indexOf(' ') + 1))
                .collect(Collectors.joining("\n"));
        ShadowLog.clear();
        return messages;
    }

    /** Answers the screen last started, which must have asked for requestCode. */
    static void answer(Activity activity, int requestCode, int resultCode, Intent data) {
        // When no screen was started, this fails with a NullPointerException, not an assertion.
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, screen.requestCode);
        // receiveResult delivers the reply to the activity's onActivityResult.
        shadowOf(activity).receiveResult(screen.intent, resultCode, data);
    }

    static String loggedIn(String uid, String token, String loginType) {
        // rawData holds JSON as a string, hence the double escaping; parsed, it is
        // {"loginType":"Google"} for a Google login.
        return "{\"type\":\"login\",\"code\":0,\"data\":{\"uid\":\"" + uid + "\",\"token\":\"" + token
                + "\",\"rawData\":\"{\\\"loginType\\\":\\\"" + loginType + "\\\"}\"}}";
    }

    @After
    public void signOut() {
        // Both logins live in static fields of the stubs, so without this reset a login would
        // carry into the next test.
        AccessToken.setCurrentAccessToken(null);
        GoogleSignIn.getClient(null, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    @Test
    public void startSendsInitWithChannelId() {
        start(false);
        assertEquals("{\"type\":\"init\",\"code\":0,\"data\":{\"channelId\":\"google\"}}", messages());
    }

    @Test
    public void exitSendsCodeTwo() {
        start(false);
        // Drops the init message.
        messages();
        GameActivity.exit();
        assertEquals("{\"type\":\"exit\",\"code\":2,\"data\":{}}", messages());
    }

    @Test
    public void googleLoginFailsWhenCancelledThenSignsInSilentlyAndOut() {
        GameActivity activity = start(false);
        messages();
        GameActivity.login("Google");
        // A cancelled screen yields a failure toast and one login message with code -1.
        answer(activity, GameActivity.GOOGLE_SIGN_IN, Activity.RESULT_CANCELED, null);
        assertEquals("Google Login Failed", ShadowToast.getTextOfLatestToast());
        assertEquals(LOGIN_FAILED, messages());

        GameActivity.login("Google");
        answer(activity, GameActivity.GOOGLE_SIGN_IN, Activity.RESULT_OK,
                new Intent().putExtra("id", "g1").putExtra("token", "t1"));
        assertEquals("Google Login Success", ShadowToast.getTextOfLatestToast());
        assertEquals(loggedIn("g1", "t1", "Google"), messages());

        GameActivity.login("Google");
        // Once signed in, login opens no screen and reports the same uid and token again.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(loggedIn("g1", "t1", "Google"), messages());

        GameActivity.logout();
        // The second logout adds no message, as the single LOGOUT below shows.
        GameActivity.logout();
        assertEquals(LOGOUT, messages());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void facebookLoginReusesTokenUntilItExpiresAndLogsOut() {
        GameActivity activity = start(false);
        messages();
        GameActivity.login("Facebook");
        answer(activity, LoginManager.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("id", "f1").putExtra("token", "t1"));
        assertEquals(loggedIn("f1", "t1", "Facebook"), messages());

        GameActivity.login("Facebook");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(loggedIn("f1", "t1", "Facebook"), messages());

        // A token that expired at epoch zero makes login open Facebook's screen instead of reusing
        // the token.
        AccessToken.setCurrentAccessToken(new AccessToken("t0", "f0", new Date(0)));
        GameActivity.login("Facebook");
        answer(activity, LoginManager.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("FaceBook Login Failed", ShadowToast.getTextOfLatestToast());
        // Unlike a cancelled Google sign-in, a cancelled Facebook login sends Unity nothing, only
        // the toast.
        assertEquals("", messages());

        GameActivity.logout();
        assertEquals(LOGOUT, messages());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void facebookErrorFailsLoginAndLogsOut() {
        GameActivity activity = start(false);
        messages();
        GameActivity.login("Facebook");
        answer(activity, LoginManager.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("error", "denied"));
        // An error gives a failed login followed by a logout, and the token is cleared.
        assertEquals(LOGIN_FAILED + "\n" + LOGOUT, messages());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void unknownLoginTypeDoesNothing() {
        GameActivity activity = start(false);
        messages();
        GameActivity.login("Twitter");
        // An unknown login type opens no screen and sends nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("", messages());
    }
}
