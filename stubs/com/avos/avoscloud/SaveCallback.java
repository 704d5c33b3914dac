// Stand-in for LeanCloud's Android SDK (not served): result of a save.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
