package com.mimetor.beanfunsdk;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static final int _100dp = 2131165186;
        public static final int _10dp = 2131165187;
        public static final int _110dp = 2131165188;
        public static final int _115dp = 2131165189;
        public static final int _120dp = 2131165190;
        public static final int _12dp = 2131165191;
        public static final int _148dp = 2131165192;
        public static final int _14dp = 2131165193;
        public static final int _160dp = 2131165194;
        public static final int _16dp = 2131165195;
        public static final int _180dp = 2131165196;
        public static final int _184dp = 2131165197;
        public static final int _18dp = 2131165198;
        public static final int _1dp = 2131165199;
        public static final int _200dp = 2131165200;
        public static final int _20dp = 2131165201;
        public static final int _220dp = 2131165202;
        public static final int _230dp = 2131165203;
        public static final int _240dp = 2131165204;
        public static final int _24dp = 2131165205;
        public static final int _25dp = 2131165206;
        public static final int _2dp = 2131165207;
        public static final int _30dp = 2131165208;
        public static final int _32dp = 2131165209;
        public static final int _35dp = 2131165210;
        public static final int _36dp = 2131165211;
        public static final int _3dp = 2131165212;
        public static final int _40dp = 2131165213;
        public static final int _45dp = 2131165214;
        public static final int _4dp = 2131165215;
        public static final int _50dp = 2131165216;
        public static final int _54dp = 2131165217;
        public static final int _5dp = 2131165218;
        public static final int _60dp = 2131165219;
        public static final int _64dp = 2131165220;
        public static final int _65dp = 2131165221;
        public static final int _6dp = 2131165222;
        public static final int _70dp = 2131165223;
        public static final int _71dp = 2131165224;
        public static final int _75dp = 2131165225;
        public static final int _7dp = 2131165226;
        public static final int _80dp = 2131165227;
        public static final int _85dp = 2131165228;
        public static final int _8dp = 2131165229;
        public static final int _90dp = 2131165230;
        public static final int _92dp = 2131165231;
        public static final int _95dp = 2131165232;
        public static final int _9dp = 2131165233;
        public static final int PreviewImgHeight = 2131165184;
        public static final int PreviewImgWidth = 2131165185;
        public static final int ivAppIcon_Height = 2131165403;
        public static final int ivAppIcon_Width = 2131165404;
        public static final int listview_app_cell_AppIcon_Height = 2131165405;
        public static final int listview_app_cell_AppIcon_Width = 2131165406;
        public static final int minus_40dp = 2131165407;
        public static final int minus_5dp = 2131165408;
        public static final int naviBarHeight = 2131165457;
        public static final int slide_menu_login_user_icon_size = 2131165558;
        public static final int slidingmenu_offset = 2131165559;
        public static final int slidingmenu_shadow_width = 2131165560;
        public static final int slidingmenu_test = 2131165561;
        public static final int textsize_10sp = 2131165566;
        public static final int textsize_11sp = 2131165567;
        public static final int textsize_12sp = 2131165568;
        public static final int textsize_13sp = 2131165569;
        public static final int textsize_14sp = 2131165570;
        public static final int textsize_15sp = 2131165571;
        public static final int textsize_16sp = 2131165572;
        public static final int textsize_17sp = 2131165573;
        public static final int textsize_18sp = 2131165574;
        public static final int textsize_19sp = 2131165575;
        public static final int textsize_20sp = 2131165576;
        public static final int textsize_22sp = 2131165577;
        public static final int textsize_24sp = 2131165578;
        public static final int textsize_26sp = 2131165579;
        public static final int textsize_28sp = 2131165580;
        public static final int textsize_30sp = 2131165581;
        public static final int textsize_32sp = 2131165582;
        public static final int textsize_34sp = 2131165583;
        public static final int textsize_36sp = 2131165584;
        public static final int textsize_38sp = 2131165585;
        public static final int textsize_40sp = 2131165586;
        public static final int textsize_42sp = 2131165587;
        public static final int textsize_44sp = 2131165588;
        public static final int textsize_46sp = 2131165589;
        public static final int textsize_48sp = 2131165590;
        public static final int textsize_50sp = 2131165591;
        public static final int textsize_52sp = 2131165592;
        public static final int textsize_54sp = 2131165593;
        public static final int textsize_56sp = 2131165594;
        public static final int textsize_58sp = 2131165595;
        public static final int textsize_60sp = 2131165596;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ic_highlight_off_black_36dp = 2131230887;
        public static final int round_hollow_gray_edit = 2131230984;

        private drawable() {
        }
    }

    public static final class id {
        public static final int tvClose = 2131296650;
        public static final int wvBindingHelp = 2131296683;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_webview = 2131492895;

        private layout() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623963;
        public static final int resp_msg_err_conn_timeout = 2131624185;
        public static final int resp_msg_ok = 2131624186;

        private string() {
        }
    }

    public static final class style {
        public static final int Theme_Transparent = 2131689868;

        private style() {
        }
    }
}
