package com.google.firebase.heartbeatinfo;

/**
 * Implemented by components that provide heartbeat information for a tag.
 */
public interface HeartBeatInfo {
  /**
   * Returns the heartbeat code for the given tag.
   */
  HeartBeat getHeartBeatCode(String heartbeatTag);

  /**
   * Usage code telling which heartbeats were available when the information was retrieved.
   */
  enum HeartBeat {
    /**
     * Codes are explicit, not ordinal. COMBINED (3) equals SDK (1) plus GLOBAL (2).
     */
    NONE(0),
    SDK(1),
    GLOBAL(2),
    COMBINED(3);

    private final int code;

    HeartBeat(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }
}
