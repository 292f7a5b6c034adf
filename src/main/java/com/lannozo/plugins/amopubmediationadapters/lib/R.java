package com.lannozo.plugins.amopubmediationadapters.lib;

public final class R {
    private R() {}
}
