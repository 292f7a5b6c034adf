package com.lannozo.AndroidAdaptiveIcon;

public final class R {
  private R() {}

  public static class drawable {
    public static final int app_icon = 0x7f060054;
    public static final int app_icon_bg = 0x7f060055;
    public static final int app_icon_fg = 0x7f060056;

    private drawable() {}
  }
}
