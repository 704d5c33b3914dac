/*
 * Callback receiving an integer result, such as a record count or total.
 */
package com.alnolio.icarus.alnolio.Request.Interface;

public interface RequestIntInterface {
    public void done_int(int count);
}
