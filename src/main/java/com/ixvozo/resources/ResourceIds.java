package com.ixvozo.resources;

/**
 * The fields are public and not final, so any caller may reassign them.
 */
public final class ResourceIds {
   public static int resIdFirst = 0x7F020000;
   public static int resIdSecond = 0x7F020001;
   public static int resIdThird = 0x7F020002;
}
