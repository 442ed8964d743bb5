package com.taldarel.mcpeaddons;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * The name is the application ID plus a fixed suffix, so it has to follow any change to
     * APPLICATION_ID.
     */
    public static final String C2D_MESSAGE = "com.taldarel.mcpeaddons.permission.C2D_MESSAGE";
  }
}
