/*
 * Constants holding the full names of this package's two custom permissions.
 */
package com.evdeto.sahut;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.evdeto.sahut.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.evdeto.sahut.permission.MAPS_RECEIVE";
  }
}
