/*
 * Callback receiving a single string result from a request.
 */
package com.alnolio.icarus.alnolio.Request.Interface;

public interface RequestStringInterface {
    public void done_string(String str);
}
