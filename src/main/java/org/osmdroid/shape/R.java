package org.osmdroid.shape;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int bonuspack_bubble=0x7f080064;
        public static final int btn_moreinfo=0x7f08008e;
        public static final int center=0x7f080096;
        public static final int ic_menu_compass=0x7f0800cf;
        public static final int ic_menu_mapmode=0x7f0800d2;
        public static final int ic_menu_mylocation=0x7f0800d3;
        public static final int ic_menu_offline=0x7f0800d4;
        public static final int marker_default=0x7f08012b;
        public static final int marker_default_focused_base=0x7f08012c;
        public static final int moreinfo_arrow=0x7f08012d;
        public static final int moreinfo_arrow_pressed=0x7f08012e;
        public static final int navto_small=0x7f080139;
        public static final int next=0x7f08013b;
        public static final int osm_ic_center_map=0x7f080148;
        public static final int osm_ic_follow_me=0x7f080149;
        public static final int osm_ic_follow_me_on=0x7f08014a;
        public static final int osm_ic_ic_map_ortho=0x7f08014b;
        public static final int person=0x7f08014c;
        public static final int previous=0x7f08014d;
        public static final int round_navigation_white_48=0x7f08014e;
        public static final int sharp_add_black_36=0x7f08014f;
        public static final int sharp_remove_black_36=0x7f080150;
        public static final int zoom_in=0x7f08015e;
        public static final int zoom_out=0x7f08015f;

        private drawable() {}
    }
    public static final class id {
        public static final int bubble_description=0x7f090078;
        public static final int bubble_image=0x7f090079;
        public static final int bubble_moreinfo=0x7f09007a;
        public static final int bubble_subdescription=0x7f09007b;
        public static final int bubble_title=0x7f09007c;


        private id() {}
    }
    public static final class layout {
        public static final int bonuspack_bubble=0x7f0c004c;

        private layout() {}
    }
    public static final class string {
        public static final int about=0x7f10001b;
        public static final int about_message=0x7f10001c;
        public static final int app_name=0x7f10001f;
        public static final int base=0x7f100021;
        public static final int base_nl=0x7f100022;
        public static final int bing=0x7f100023;
        public static final int compass=0x7f10002c;
        public static final int cyclemap=0x7f10003e;
        public static final int fiets_nl=0x7f100047;
        public static final int first_fix_message=0x7f100048;
        public static final int format_distance_feet=0x7f10004b;
        public static final int format_distance_kilometers=0x7f10004c;
        public static final int format_distance_meters=0x7f10004d;
        public static final int format_distance_miles=0x7f10004e;
        public static final int format_distance_nautical_miles=0x7f10004f;
        public static final int format_distance_only_foot=0x7f100050;
        public static final int format_distance_only_kilometer=0x7f100051;
        public static final int format_distance_only_meter=0x7f100052;
        public static final int format_distance_only_mile=0x7f100053;
        public static final int format_distance_only_nautical_mile=0x7f100054;
        public static final int format_distance_value_unit=0x7f100055;
        public static final int hills=0x7f100057;
        public static final int map_mode=0x7f10005e;
        public static final int mapbox=0x7f10005f;
        public static final int mapnik=0x7f100060;
        public static final int mapquest_aerial=0x7f100061;
        public static final int mapquest_osm=0x7f100062;
        public static final int my_location=0x7f10007d;
        public static final int offline=0x7f100080;
        public static final int public_transport=0x7f1000a4;
        public static final int roads_nl=0x7f1000a5;
        public static final int samples=0x7f1000a6;
        public static final int set_mode_hide_me=0x7f1000a8;
        public static final int set_mode_offline=0x7f1000a9;
        public static final int set_mode_online=0x7f1000aa;
        public static final int set_mode_show_me=0x7f1000ab;
        public static final int snapshot=0x7f1000ac;
        public static final int states=0x7f1000af;
        public static final int topo=0x7f1000ba;
        public static final int unknown=0x7f1000bb;
        private string() {}
    }
}
