// Stand-in for LeanCloud's Android SDK (not served): result of a log-in.
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
