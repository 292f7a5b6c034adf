package com.lannozo.AndroidNotifications;

public final class R {
  private R() {}

  public static class drawable {
    public static final int pw_notification = 0x7f0600a6;

    private drawable() {}
  }

}
