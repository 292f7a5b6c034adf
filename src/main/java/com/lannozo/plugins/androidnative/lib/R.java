package com.lannozo.plugins.androidnative.lib;

public final class R {
	private R() {}
    public static final class style {
    	public static final int GCAlert = 0x7f0b00a5;
    	public static final int GCOverlay = 0x7f0b00a6;
        private style() {}
    }
    public static final class string {
    	public static final int ga_trackingId = 0x7f0a0047;
        private string() {}
    }
	public static final class layout {
		public static final int modal_overlay_container = 0x7f09002a;
		private layout() {}
	}
    public static final class id{
    	public static final int modal_overlay_container = 0x7f07006f;
    	private id() {}
    }
    public static final class drawable{
    	public static final int gc_overlay_spinner = 0x7f06008c;
    	public static final int rounded_corners = 0x7f0600a7;
    	public static final int spinner_1 = 0x7f0600a8;
    	public static final int spinner_10 = 0x7f0600a9;
    	public static final int spinner_11 = 0x7f0600aa;
    	public static final int spinner_12 = 0x7f0600ab;
    	public static final int spinner_2 = 0x7f0600ac;
    	public static final int spinner_3 = 0x7f0600ad;
    	public static final int spinner_4 = 0x7f0600ae;
    	public static final int spinner_5 = 0x7f0600af;
    	public static final int spinner_6 = 0x7f0600b0;
    	public static final int spinner_7 = 0x7f0600b1;
    	public static final int spinner_8 = 0x7f0600b2;
    	public static final int spinner_9 = 0x7f0600b3;
    	private drawable(){}
    }
    public static final class bool {
    	public static final int ga_autoActivityTracking = 0x7f030004;
		public static final int ga_reportUncaughtExceptions = 0x7f030005;
		private bool(){}
    }
    
}
