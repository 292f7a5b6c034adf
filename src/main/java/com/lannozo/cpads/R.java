package com.lannozo.cpads;

public final class R {
  private R() {}

    public static class layout {
        public static final int video_player = 0x7f09003f;

        private layout() {}
    }

    public static class dimen {
        public static final int activity_horizontal_margin = 0x7f05004b;
        public static final int activity_vertical_margin = 0x7f05004c;

        private dimen() {}
    }

    public static class drawable {
        public static final int cpv_close = 0x7f060088;

        private drawable() {}
    }

    public static class id {
        public static final int cvpCloseBtn = 0x7f070049;
        public static final int progressBar1 = 0x7f07007b;
        public static final int surfView = 0x7f0700a1;

        private id() {}
    }
}
