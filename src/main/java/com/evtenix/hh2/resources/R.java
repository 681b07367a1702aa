package com.evtenix.hh2.resources;

public final class R {

    private R() { }

    public static final class drawable {
	
        private drawable() { }
		
	public static final int app_icon = 2131230812;
	public static final int icon_notibar_small = 2131230893;
    }

    public static final class xml {

        private xml() { }

	public static final int network_security_config = 2131820544;
    }
}
