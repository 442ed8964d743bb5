package com.google.firebase.s;

/**
 * Implemented by components that provide heartbeat information for a tag.
 */
public interface f_2 {
  /**
   * Returns the heartbeat code for the given tag.
   */
  a a(String heartbeatTag);

  /**
   * Usage code telling which heartbeats were available when the information was retrieved.
   */
  enum a {
    /**
     * Codes are explicit, not ordinal. COMBINED (3) equals SDK (1) plus GLOBAL (2).
     */
    NONE(0),
    SDK(1),
    GLOBAL(2),
    COMBINED(3);

    private final int j;

    a(int code) {
      this.j = code;
    }

    public int a() {
      return j;
    }
  }
}
