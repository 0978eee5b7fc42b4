/*
 * Response holder: short-named strings, two flags and a map of string arrays.
 */
package com.lorrino.network.model.response;

import java.util.Map;

public class Action {
    public String n;
    public String u;
    public String mn;
    public String e;
    public boolean c;
    public boolean em;
    public Map<String, String[]> e3pa;
}
