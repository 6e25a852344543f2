package org.evrebex.sphone;

public final class R {

	private R() {}

	public static final class color {
		public static int sphone_icon_bg = 0x7f020006;

		private color() {}
	}

	public static final class drawable {
		public static int ic_stat_phone = 0x7f040006;
		public static int notification_action_background = 0x7f040007;
		public static int sphone_cog = 0x7f040014;
		public static int sphone_icon_fg = 0x7f040015;
		public static int sphone_logo = 0x7f040016;

		private drawable() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f080000;

		private mipmap() {}
	}

	public static final class string {
		public static int app_name = 0x7f090001;

		private string() {}
	}

	public static final class style {
		public static int Theme_SPhone = 0x7f0a000a;

		private style() {}
	}

	public static final class xml {
		public static int network_security_config = 0x7f0c0000;

		private xml() {}
	}
}
