package com.bravenia.robloxnotifier;

/**
 * Holds the app's C2D_MESSAGE permission name as a constant string.
 */
public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE="com.bravenia.robloxnotifier.permission.C2D_MESSAGE";
    }
}
