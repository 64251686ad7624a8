/*
 * Holds fixed build identification constants (name, version, build timestamp and number) for other
 * code to read.
 */
package com.mirivo;

public class BuildInfo {

    public static final String NAME = "com.mirivo.sdk";
    public static final String VERSION = "4.4.0";
    public static final String BUILD_DATE = "20240911161846";
    public static final Integer BUILD_NUMBER = 215;
    
}
