/*
 * Holds one public static game identifier that other code reads globally.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    /**
     * Non-final, so any caller may reassign it at runtime.
     */
    public static String gameId = "YOUR_GAME_ID";
}
