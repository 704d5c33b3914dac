/*
 * Callback receiving a list of strings from a request.
 */
package com.alnolio.icarus.alnolio.Request.Interface;

import java.util.List;

public interface RequestStringListInterface {
    public void done_string_list(List<String> strings);
}
