// Stand-in for LeanCloud's Android SDK (not served): the checked error that its calls report.
package com.avos.avoscloud;

public class AVException extends Exception {
    private static final long serialVersionUID = 1L;

    public AVException(String message) {
        super(message);
    }
}
