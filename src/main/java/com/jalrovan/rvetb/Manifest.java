/*
 * Holds the custom JPush message permission name as a string constant.
 */
package com.jalrovan.rvetb;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.jalrovan.rvetb.permission.JPUSH_MESSAGE";
  }
}
