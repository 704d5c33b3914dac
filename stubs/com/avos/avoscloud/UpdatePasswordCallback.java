// Stand-in for LeanCloud's Android SDK (not served): result of a password reset.
package com.avos.avoscloud;

public abstract class UpdatePasswordCallback {
    public abstract void done(AVException e);
}
