// Stand-in for LeanCloud's Android SDK (not served): a user (class "_User") of the local store,
// with password log-in, SMS-code sign-up/log-in and password reset, and a current user kept across restarts.
package com.avos.avoscloud;

public class AVUser extends AVObject {
    /** Set by setPassword; stored (hashed) on the next save, never readable through get(). */
    String pendingPassword;

    /**
     * This constructor is package-private here, while the SDK's AVUser has a public one. App code
     * therefore cannot write new AVUser() for a sign-up; users come only from log-in, SMS sign-up
     * or decoding.
     */
    AVUser() {
        super("_User");
    }

    public static AVUser getCurrentUser() {
        return LocalCloud.currentUser;
    }

    public String getUsername() {
        return getString("username");
    }

    public String getMobilePhoneNumber() {
        return getString("mobilePhoneNumber");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public void setPassword(String password) {
        pendingPassword = password;
    }

    public static void logOut() {
        synchronized (LocalCloud.LOCK) {
            try {
                LocalCloud.requireInit();
                LocalCloud.setCurrentUser(null);
            } catch (AVException e) {
                LocalCloud.currentUser = null;
            }
        }
    }

    /**
     * The log-in runs on the calling thread, unlike the SDK; only the callback is posted to the
     * main looper.
     */
    public static void logInInBackground(String username, String password, final LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        try {
            user = LocalCloud.logIn(username, password);
        } catch (AVException e) {
            error = e;
        }
        answer(user, error, callback);
    }

    /** Accepts only the last code AVOSCloud.requestSMSCodeInBackground issued for this phone, once. */
    public static void signUpOrLoginByMobilePhoneInBackground(String phone, String smsCode, final LogInCallback<AVUser> callback) {
        AVUser user = null;
        AVException error = null;
        try {
            user = LocalCloud.signUpOrLogIn(phone, smsCode);
        } catch (AVException e) {
            error = e;
        }
        answer(user, error, callback);
    }

    public static void requestPasswordResetBySmsCodeInBackground(String phone, final RequestMobileCodeCallback callback) {
        AVException error = null;
        try {
            LocalCloud.requestResetCode(phone);
        } catch (AVException e) {
            error = e;
        }
        final AVException result = error;
        LocalCloud.post(() -> callback.done(result));
    }

    public static void resetPasswordBySmsCodeInBackground(String smsCode, String newPassword, final UpdatePasswordCallback callback) {
        AVException error = null;
        try {
            LocalCloud.resetPassword(smsCode, newPassword);
        } catch (AVException e) {
            error = e;
        }
        final AVException result = error;
        LocalCloud.post(() -> callback.done(result));
    }

    private static void answer(final AVUser user, final AVException error, final LogInCallback<AVUser> callback) {
        LocalCloud.post(() -> callback.done(user, error));
    }
}
