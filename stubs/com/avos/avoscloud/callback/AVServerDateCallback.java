// Stand-in for LeanCloud's Android SDK (not served): result of AVOSCloud.getServerDateInBackground.
package com.avos.avoscloud.callback;

import com.avos.avoscloud.AVException;

import java.util.Date;

public abstract class AVServerDateCallback {
    public abstract void done(Date serverDate, AVException e);
}
