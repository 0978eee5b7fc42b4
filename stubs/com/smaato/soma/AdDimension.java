// Stand-in for Smaato SOMA AdDimension: banner sizes.
package com.smaato.soma;

public enum AdDimension {
    DEFAULT
}
