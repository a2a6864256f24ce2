/*
 * Plain mutable static settings with defaults, shared by every class in the process; nothing in
 * this class loads or saves them, so any write lasts only as long as the process.
 */
package org.alnevio.apps.tempmonitor;

public class Static_Preferences
{	    
    public static boolean enabled = true;
    public static boolean onboot = true;
    public static String format = "c";
    public static int refresh = 2000;
    public static String color = "red";
    public static int minTemp = 0;
    public static boolean dotaz = false;
    public static boolean nottaz = false;
    public static int tazRefresh = 5000;
    
    public static boolean dorange = false;
    public static String range = "x";
    public static String lowend = "green";
    public static String highend = "red";
    
    public static boolean forcesys = false;
    public static boolean showRefresh = false;
    
}
