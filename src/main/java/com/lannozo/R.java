package com.lannozo;

public final class R {
  private R() {}
}
