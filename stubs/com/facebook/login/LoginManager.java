// Stand-in for the Facebook SDK, a sign-in, ad and analytics service not rebuilt here (login): signs in at once with a
// fresh token, delivered through the registered CallbackManager as a login screen's result would be.
package com.facebook.login;

import android.app.Activity;
import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LoginStatusCallback;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LoginManager {
    private static final int LOGIN_REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    private final String userId = Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE);
    private CallbackManager callbackManager;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }

    /**
     * Signs in with no screen, ignoring activity and permissions, and reports success before
     * returning; the library opens a login screen and answers through onActivityResult.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Date expires = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60));
        AccessToken.setCurrentAccessToken(new AccessToken(UUID.randomUUID().toString(), userId, expires));
        if (callbackManager != null) {
            callbackManager.onActivityResult(LOGIN_REQUEST_CODE, Activity.RESULT_OK, null);
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    public void retrieveLoginStatus(Context context, LoginStatusCallback callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            callback.onCompleted(token);
        } else {
            callback.onFailure();
        }
    }
}
