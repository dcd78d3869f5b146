/*
 * Gives out a fixed library version string through getVersion.
 */
package com.teldalia;

public class Version{
    private static final String VERSION = "2.1.0-SNAPSHOT";
    private static final String TITLE = "Twitter4J";
    public static String getVersion(){
        return VERSION;
    }
}
