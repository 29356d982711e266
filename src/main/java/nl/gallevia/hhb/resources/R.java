package nl.gallevia.hhb.resources;

/** Dummy class to hold the resources. */
public final class R {

    public static final class raw {
        private raw() {}
        public static final int hhb_alarm = 0x7f0c0001;
    }

    public static final class drawable {
        private drawable() {}
        public static final int notify_icon_small = 0x7f06008a;
    }

    private R() {}

}
