/*
 * Declares one method through which an implementer supplies a map of named parameters.
 */
package com.pelrorel.social_core_lib.interfaces;

import java.util.HashMap;

public interface ActivityCallbacks {
    HashMap<String,Object> getParams();
}
