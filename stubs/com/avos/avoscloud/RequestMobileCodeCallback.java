// Stand-in for LeanCloud's Android SDK (not served): result of an SMS code request.
package com.avos.avoscloud;

public abstract class RequestMobileCodeCallback {
    public abstract void done(AVException e);
}
