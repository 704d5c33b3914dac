/*
 * Callback receiving the yes-or-no outcome of a save request.
 */
package com.alnolio.icarus.alnolio.Request.Interface;

public interface RequestBoolInterface {
    public void done_bool(boolean suc);
}
