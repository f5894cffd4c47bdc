/*
 * Holds the build time as one Long constant for other code to read.
 */
package com.calbeza.eurotaxi;

public final class BuildInfo {

    public final static Long buildTime = 1605607660208L;

}
