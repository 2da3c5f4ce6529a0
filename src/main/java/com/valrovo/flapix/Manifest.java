/*
 * Holds the app's own permission name as a constant.
 */
package com.valrovo.flapix;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.valrovo.flapix.permission.C2D_MESSAGE";
  }
}
