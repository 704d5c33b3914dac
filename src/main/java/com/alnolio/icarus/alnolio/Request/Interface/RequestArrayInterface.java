/*
 * Callback receiving a list of records from a query; the list may be null.
 */
package com.alnolio.icarus.alnolio.Request.Interface;

import com.avos.avoscloud.AVObject;

import java.util.List;

public interface RequestArrayInterface {
    public void done_array(List<AVObject> array);
}
