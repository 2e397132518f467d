package com.fenbenia.Notifications;

public final class R {

    /** Private constructor. */
    private R() {}

    /** Android Public (string). */
    public static final class string {
        /* Private constructor. */
        private string() {}
    	public static final int app_name=0x7f0b0028;
    }

    /** Android Public (layout). */
    public static final class layout {
        /* Private constructor. */
        private layout() {}
		public static final int custom_large_notification = 0x7f090025;
		public static final int custom_small_notification = 0x7f090026;
    }

    /** Android Public (id). */
    public static final class id
    {
        /* Private constructor. */
        private id() {}

		public static final int big_icon = 0x7f070048;
		public static final int content_title = 0x7f07006d;
		public static final int small_icon = 0x7f0700f6;
		public static final int content_text = 0x7f07006c;
		public static final int app_background=0x7f070043;
    }

    /** Android Public (drawable). */
    public static final class drawable {
        /* Private constructor. */
        private drawable() {}

		public static final int default_icon = 0x7f060087;
		public static final int small_icon = 0x7f0600c9;
		public static final int background=0x7f060054;
    }

    /** Android Public (color). */
    public static final class color {
        /* Private constructor. */
        private color() {}

		public static final int body_color=0x7f04001e;
		public static final int title_color = 0x7f040092;
    }
}
