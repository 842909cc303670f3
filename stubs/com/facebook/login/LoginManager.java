/*
 * Stand-in for the Facebook SDK's LoginManager, which is not available here (Facebook's sign-in
 * service cannot be reached): a login signs a local user in at once with the permissions asked
 * for, makes the new token current and reports it to the registered callback on the main thread.
 */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.Random;
import java.util.UUID;

public final class LoginManager {
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    private static final LoginManager INSTANCE = new LoginManager();

    /** The local user's id, the same for every login of this process. */
    private final String userId = String.valueOf(100000000000000L + new Random().nextInt(Integer.MAX_VALUE));
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The CallbackManager is ignored here; in the SDK it passes the login activity's result on to
     * this callback.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        final AccessToken token = new AccessToken(UUID.randomUUID().toString().replace("-", ""), userId,
                permissions, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        final FacebookCallback<LoginResult> target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onSuccess(new LoginResult(token)));
        }
    }
}
