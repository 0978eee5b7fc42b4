/*
 * Response form of a moment: name, version, index, show flag, its SubObjects and a free-form
 * context map.
 */
package com.lorrino.network.model.response;

import java.util.List;
import java.util.Map;

public class Moment {
    public String name;
    public String version;
    public String index;
    public boolean show;
    public List<SubObject> subObjects;
    public Map<String, Object> context;
}
