package com.mirivo;

/**
 * This class provides the lib version  
 */
public class BuildInfo {

    /**
     * Lib name 
     */
    public final static String NAME = "lib";   

    /**
     * Lib version 
     */
    public final static String VERSION = "4.3.57";
    
    /**
     * Lib build number 
     */    
    public final static Integer BUILD_NUMBER = 763;    

    /**
     * Build date 
     */
    public final static String BUILD_DATE = "20240326132840";    
}
