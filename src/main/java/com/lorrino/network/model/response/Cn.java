/*
 * Response holder of one url and a list of file names.
 */
package com.lorrino.network.model.response;

import java.util.List;

public class Cn {
    public String url;
    public List<String> fileNames;
}
