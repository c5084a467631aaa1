/*
 * Bridges a Unity game to Google and Facebook sign-in and to Google payment, reporting results
 * back through SDKU3dCallback as an event name, a status code and a JSON object. The static entry
 * points login, logout, exit and pay hop onto the UI thread and cast UnityPlayer.currentActivity
 * to this class, so they assume the running activity is a GameActivity. onCreate sets up both
 * sign-in clients and the payment helper before sending the init event. Sign-in results arrive
 * through onActivityResult, the Facebook callback or a silent-sign-in task and end in
 * signInWithGoogle or signInWithFaceBook, which store playerUid and loginType; _logout later uses
 * loginType to pick the provider to sign out.
 */
package com.pribemex.eow.byea;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.pribemex.sdk.SDKBaseActivity;
import com.pribemex.sdk.SDKU3dCallback;
import com.pribemex.sdk.SDKUtils;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GameActivity extends SDKBaseActivity {
    private static final String tag = "GameActivity";

    public LoginManager loginManager;
    public CallbackManager callbackManager;

    public GoogleSignInClient mGoogleSignInClient;

    /**
     * Static, so it outlives any one activity instance; it is set at the start of each successful
     * sign-in attempt and is not cleared by _logout.
     */
    public  static String playerUid;
    /**
     * "" means no provider is signed in; only the two signIn methods set "Google" or "Facebook",
     * and _logout resets it to "".
     */
    public  String loginType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.w(tag, "game activity oncreate");
        super.onCreate(savedInstanceState);
        initFacebookLogin();
        initGoogleLogin();
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        //明确用户手机不支持谷歌，只有用户支持，我们才可以访问支付功能。
        boolean isGoogleSupport = false;
        // Only SUCCESS counts as support; every other result, resolvable by the user or not,
        // leaves the flag false, so PayHelper is initialised only when Play services are ready.
        if (result == ConnectionResult.SUCCESS) {
            isGoogleSupport = true;
        } else if (googleAPI.isUserResolvableError(result)) {
            isGoogleSupport = false;
        }
        if(!isGoogleSupport){//用户手机不支持谷歌服务，会收到该提示
            Log.w(tag, "phone is not support google service !!!");
        }else{//用户手机支持谷歌服务，走谷歌支付渠道
            PayHelper.getApi().init();
        }
        loginType = "";
        String channelID = null;
        try {
            // Reads the application meta-data key "CHANNELID" with a null default; if the lookup
            // or the JSON put throws, the exception is printed and Unity receives no init event.
            channelID = SDKUtils.getMetaDataStringApplication((GameActivity) UnityPlayer.currentActivity, "CHANNELID", null);
            JSONObject init_ret = new JSONObject();
            init_ret.put("channelId", channelID);
            SDKU3dCallback.callback("init", 0, init_ret);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Requests the email and an ID token for the server client id from resources, which is what
     * lets signInWithGoogle pass getIdToken on to the game.
     */
    private void initGoogleLogin(){
        // Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(com.pribemex.eow.libbyea.R.string.server_client_id))
                .build();

// Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    /**
     * facebook 初始化
     */
    private void initFacebookLogin(){
        // The same callbackManager must be registered below and fed from onActivityResult;
        // otherwise the Facebook callbacks never fire.
        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();

        // Set the default audience
        loginManager.setDefaultAudience(loginManager.getDefaultAudience());

        // Sets the desired login behavior
        loginManager.setLoginBehavior(loginManager.getLoginBehavior());
        // Callback registration
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.w(tag, "faceBook Login Success, loginResult: " + loginResult);

                AccessToken acct = loginResult.getAccessToken();
                signInWithFaceBook(acct);
            }

            @Override
            public void onCancel() {
                // Cancelling only shows a toast; unlike onError, no login event is sent to Unity.
                Toast.makeText(UnityPlayer.currentActivity, "FaceBook Login Failed", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(UnityPlayer.currentActivity, "FaceBook Login Failed", Toast.LENGTH_SHORT).show();
                SDKU3dCallback.callback("login", -1, new JSONObject());

                // After the login -1 event, an authorization failure also clears the Facebook
                // session, so the next _login cannot reuse its token, and Unity is told logout
                // with code 0.
                if (exception instanceof FacebookAuthorizationException) {
                    loginManager.logOut();
                    SDKU3dCallback.callback("logout", 0, new JSONObject());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The payment helper sees every activity result first; only when it returns 0 does the
        // result reach the sign-in handling below.
        int ret = PayHelper.getApi().onActivityResult(requestCode, resultCode, data);

        // 0: the result was not handled by the payment module
        if(ret == 0){
            Log.w(tag, "onActivityResult, requestCode: " + requestCode + "  resultCode: " + resultCode);
            super.onActivityResult(requestCode, resultCode, data);
            // GOOGLE_SIGN_IN marks the interactive Google sign-in started in _login; every other
            // request code is handed to Facebook's callbackManager.
            if(requestCode == GOOGLE_SIGN_IN) {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                handleSignInResult(task);
            }else {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
    /**
     * Shared by the interactive path and the silent-sign-in path; getResult throws ApiException on
     * failure, which becomes a toast plus a login event with code -1.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            signInWithGoogle(account);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(tag, "google signInResult:failed code=" + e.getStatusCode());

            Toast.makeText(UnityPlayer.currentActivity, "Google Login Failed", Toast.LENGTH_SHORT).show();
            SDKU3dCallback.callback("login", -1, new JSONObject());
        }
    }

    /**
     * Sends the Google account id and ID token; playerUid is set before the JSON is built, so if a
     * put throws, playerUid changes but loginType does not and no login event is sent.
     */
    private void signInWithGoogle(GoogleSignInAccount acct){
        String uid = acct.getId();
        String token = acct.getIdToken();
        try {
            playerUid = uid;
            JSONObject login_ret = new JSONObject();
            login_ret.put("uid", uid);
            login_ret.put("token", token);
            login_ret.put("rawData", GenerateSimpleJson("loginType", "Google").toString());

            SDKU3dCallback.callback("login", 0, login_ret);
            loginType = "Google";
            Toast.makeText(UnityPlayer.currentActivity, "Google Login Success", Toast.LENGTH_SHORT).show();
        }catch (JSONException e){
            Toast.makeText(UnityPlayer.currentActivity, "Google Login Failed", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * facebook登录成功后，回调登录结果
     */
    private void signInWithFaceBook(AccessToken acct){
        // Same flow as signInWithGoogle, but the token is the Facebook access token string and
        // loginType becomes "Facebook".
        String uid = acct.getUserId();
        String token = acct.getToken();
        try {
            playerUid = uid;
            JSONObject login_ret = new JSONObject();
            login_ret.put("uid", uid);
            login_ret.put("token", token);
            login_ret.put("rawData", GenerateSimpleJson("loginType", "Facebook").toString());
            SDKU3dCallback.callback("login", 0, login_ret);
            loginType = "Facebook";
            Toast.makeText(UnityPlayer.currentActivity, "FaceBook Login Success", Toast.LENGTH_SHORT).show();
        }catch (JSONException e){
            Toast.makeText(UnityPlayer.currentActivity, "FaceBook Login Failed", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    private  void _logout()
    {
        // Any loginType other than the two provider names matches no case and does nothing.
        switch (loginType){
            case "Google":
                // The Google logout event is sent only when signOut completes, yet loginType is
                // cleared at once, so a second logout call in between does nothing.
                mGoogleSignInClient.signOut()
                        .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                Toast.makeText(UnityPlayer.currentActivity, "Google Logout Success", Toast.LENGTH_SHORT).show();
                                SDKU3dCallback.callback("logout", 0, new JSONObject());
                            }
                        });
                loginType = "";
                break;
            case "Facebook":
                // Facebook logout is synchronous, so the logout event is sent immediately.
                loginManager.logOut();
                Toast.makeText(UnityPlayer.currentActivity, "FaceBook Logout Success", Toast.LENGTH_SHORT).show();
                SDKU3dCallback.callback("logout", 0, new JSONObject());
                loginType = "";
                break;
            // With no provider signed in, no logout event is sent.
            case "":
                break;
        }
    }

    private void _login(String sdkLoginType){
        Log.w(tag, "wkgame login sdkLoginType:" + sdkLoginType);
        // A type other than "Google" or "Facebook" starts nothing and sends no event.
        switch (sdkLoginType){
            case "Google":
                // Check for existing Google Sign In account, if the user is already signed in
// the GoogleSignInAccount will be non-null.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

                // With no saved account the sign-in screen is shown and its result returns to
                // onActivityResult under GOOGLE_SIGN_IN; with a saved one, silentSignIn refreshes
                // the account and token without UI and hands its task to handleSignInResult.
                if(account == null) {
                    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
                }else{
                    mGoogleSignInClient.silentSignIn().addOnCompleteListener(
                            this,
                            new OnCompleteListener<GoogleSignInAccount>() {
                                @Override
                                public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                                    handleSignInResult(task);
                                }
                            });
                }
                break;
            case "Facebook":
                AccessToken acct = AccessToken.getCurrentAccessToken();
                // An unexpired current token is reused without any UI; otherwise the Facebook
                // prompt asks for public_profile and its result comes back through
                // onActivityResult to the registered callback.
                boolean isLoggedIn = acct != null && !acct.isExpired();
                if(isLoggedIn){
                    signInWithFaceBook(acct);
                }else{
                    loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile"));
                }
                break;
        }
    }

    /**
     * Runs _login on the UI thread, which the sign-in APIs and toasts need; the cast fails unless
     * the current Unity activity is a GameActivity.
     */
    public  static void login(String sdkLoginType){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)UnityPlayer.currentActivity)._login(sdkLoginType);
            }
        });
    }

    public  static  void logout(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)UnityPlayer.currentActivity)._logout();
            }
        });
    }

    /**
     * Only posts an exit event with code 2; it does not finish the activity.
     */
    public  static void exit(){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SDKU3dCallback.callback("exit", 2, new JSONObject());
            }
        });
    }

    /**
     * Request code tying startActivityForResult in _login to the branch in onActivityResult; if
     * PayHelper claims this code, the Google branch is skipped.
     */
    public final static int GOOGLE_SIGN_IN = 11745;

    /**
     * google支付
     */
    public static void pay(String jsonStr){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.w(tag, "google pay jsonStr:" + jsonStr);
                try {
                    // Each of the eight keys is required; a missing key throws JSONException,
                    // which is caught and logged, and no pay event is sent from here.
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String orderId = jsonObject.getString("orderId");
                    String buyCount = jsonObject.getString("buyCount");
                    String totalPrice = jsonObject.getString("totalPrice");
                    String productName = jsonObject.getString("productName");
                    String productDesc = jsonObject.getString("productDesc");
                    String gseId = jsonObject.getString("gseId");
                    String payCallbackUrl = jsonObject.getString("payCallbackUrl");
                    String extraInfo = jsonObject.getString("extraInfo");
                    PayHelper.getApi().googlePay(orderId, buyCount, totalPrice, productName,
                            productDesc, gseId, payCallbackUrl, extraInfo);

                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    Log.d(tag,"支付参数异常");
                }
            }
        });
    }
}
