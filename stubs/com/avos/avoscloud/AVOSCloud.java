// Stand-in for LeanCloud's Android SDK (not served): start-up, SMS codes and server time. The
// "server" is this machine: see LocalCloud for the store and the seed file (system property leancloud.data).
package com.avos.avoscloud;

import android.content.Context;

import com.avos.avoscloud.callback.AVServerDateCallback;

import java.util.Date;

public class AVOSCloud {
    /** (Re)loads the store (files folder, else the seed file) and the persisted current user. */
    public static void initialize(Context context, String applicationId, String clientKey) {
        LocalCloud.init(context);
    }

    /** No SMS gateway: the code is written to the log ("SMS code for <phone>: <code>", tag AVOSCloud). */
    public static void requestSMSCodeInBackground(String phone, final RequestMobileCodeCallback callback) {
        AVException error = null;
        try {
            LocalCloud.requestSignUpCode(phone);
        } catch (AVException e) {
            error = e;
        }
        final AVException result = error;
        LocalCloud.post(() -> callback.done(result));
    }

    /** The server's clock: this machine's, ahead by the system property leancloud.serverClockLead (ms, may be < 0). */
    public static void getServerDateInBackground(final AVServerDateCallback callback) {
        final Date now = new Date(System.currentTimeMillis() + Long.getLong("leancloud.serverClockLead", 0L));
        LocalCloud.post(() -> callback.done(now, null));
    }
}
