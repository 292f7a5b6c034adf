package com.lannozo.lib;

public final class R {
    private R() {}
}
