/*
 * Holds the package's custom permission name as a compile-time string constant.
 */
package com.brivetec.drivingschool;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.brivetec.drivingschool.permission.C2D_MESSAGE";
  }
}
