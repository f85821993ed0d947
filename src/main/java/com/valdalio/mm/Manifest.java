/*
 * Holds the app's custom permission names as string constants, grouped in the nested permission
 * class so they read as Manifest.permission.NAME.
 */
package com.valdalio.mm;

/** Permissions required by the entire application. */
public final class Manifest {
  public static final class permission {
    public static final  String C2D_MESSAGE = "com.valdalio.mm.permission.C2D_MESSAGE";
    public static final  String MESSAGE = "com.valdalio.mm.push.permission.MESSAGE";
    public static final  String MIPUSH_RECEIVE = "com.valdalio.mm.permission.MIPUSH_RECEIVE";
    public static final  String PROCESS_PUSH_MSG = "com.valdalio.mm.permission.PROCESS_PUSH_MSG";
    public static final  String mm = "getui.permission.GetuiService.com.valdalio.mm";
  }

}
