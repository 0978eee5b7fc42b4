/*
 * Response holder: short-named strings, SubObject values, and Images with a base URL plus nested
 * string lists keyed per device.
 */
package com.lorrino.network.model.response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GetExperienceResponse {
    public String e;
    public String eTitle;
    public String n;
    public List<SubObject> values;
    public Images images;

    public static class Images {
        public String baseURL;
        public Map<String, ArrayList<ArrayList<String>>> perDevice;
    }
}
