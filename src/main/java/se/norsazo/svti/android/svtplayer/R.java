package se.norsazo.svti.android.svtplayer;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int ctrl_bg=0x7f040000;
        public static final int ctrl_bg_landscape=0x7f040004;
        public static final int ctrl_bg_landscape_bottom=0x7f040006;
        public static final int ctrl_bg_landscape_top=0x7f040005;
        public static final int ctrl_bg_portrait=0x7f040001;
        public static final int ctrl_bg_portrait_bottom=0x7f040003;
        public static final int ctrl_bg_portrait_top=0x7f040002;
        public static final int pb_bg_bottom=0x7f04000d;
        public static final int pb_bg_top=0x7f04000c;
        public static final int pb_bottom=0x7f04000f;
        public static final int pb_dvr_bg_bottom=0x7f040011;
        public static final int pb_dvr_bg_top=0x7f040010;
        public static final int pb_dvr_bottom=0x7f040013;
        public static final int pb_dvr_live_bottom=0x7f040015;
        public static final int pb_dvr_live_top=0x7f040014;
        public static final int pb_dvr_top=0x7f040012;
        public static final int pb_top=0x7f04000e;
        public static final int progress_time_bg_bottom=0x7f040008;
        public static final int progress_time_bg_top=0x7f040007;
        public static final int section_divider_bg=0x7f040009;
        public static final int spinner_end=0x7f04000b;
        public static final int spinner_start=0x7f04000a;
    }
    public static final class drawable {
        public static final int btn_fast_forward=0x7f020000;
        public static final int btn_full_screen=0x7f020001;
        public static final int btn_pause=0x7f020002;
        public static final int btn_pause_pressed=0x7f020003;
        public static final int btn_play=0x7f020004;
        public static final int btn_play_pressed=0x7f020005;
        public static final int btn_return_from_full_screen=0x7f020006;
        public static final int btn_rewind=0x7f020007;
        public static final int btn_screen_lock=0x7f020008;
        public static final int btn_screen_lock_pressed=0x7f020009;
        public static final int btn_screen_unlock=0x7f02000a;
        public static final int btn_screen_unlock_pressed=0x7f02000b;
        public static final int btn_selector_fast_forward=0x7f02000c;
        public static final int btn_selector_full_screen=0x7f02000d;
        public static final int btn_selector_pause=0x7f02000e;
        public static final int btn_selector_play=0x7f02000f;
        public static final int btn_selector_progress_dvr_handle=0x7f020010;
        public static final int btn_selector_progress_handle=0x7f020011;
        public static final int btn_selector_rewind=0x7f020012;
        public static final int btn_selector_screen_lock=0x7f020013;
        public static final int btn_selector_screen_unlock=0x7f020014;
        public static final int btn_selector_stop=0x7f020015;
        public static final int btn_stop=0x7f020016;
        public static final int btn_stop_pressed=0x7f020017;
        public static final int controller_bg=0x7f020018;
        public static final int ic_lancher_svtplay=0x7f020019;
        public static final int ic_live=0x7f02001a;
        public static final int ic_live_offline=0x7f02001b;
        public static final int ic_menu_info=0x7f02001c;
        public static final int ic_menu_settings=0x7f02001d;
        public static final int ic_svtplay_logo=0x7f02001e;
        public static final int progress_bg=0x7f02001f;
        public static final int progress_dvr_bg=0x7f020020;
        public static final int progress_time_bg=0x7f020021;
        public static final int seek_handler=0x7f020022;
        public static final int seek_handler_dvr_pressed=0x7f020023;
        public static final int seek_handler_pressed=0x7f020024;
        public static final int spinner_bg=0x7f020025;
    }
    public static final class id {
        public static final int about=0x7f080015;
        public static final int aboutIcon=0x7f080001;
        public static final int aboutLayout=0x7f080000;
        public static final int aboutText=0x7f080002;
        public static final int btnFastForward=0x7f080007;
        public static final int btnPlay=0x7f080006;
        public static final int btnRewind=0x7f080005;
        public static final int btnScreenLock=0x7f08000e;
        public static final int controllerFragment=0x7f080013;
        public static final int controller_layout=0x7f080003;
        public static final int iconLive=0x7f080009;
        public static final int mainLayout=0x7f08000f;
        public static final int mainView=0x7f080012;
        public static final int playerView=0x7f080010;
        public static final int progressBar=0x7f080004;
        public static final int progressSpinner=0x7f080011;
        public static final int progressTime=0x7f080014;
        public static final int sectionDivider1=0x7f080008;
        public static final int sectionDivider2=0x7f08000d;
        public static final int settings=0x7f080016;
        public static final int textCurrentTime=0x7f08000b;
        public static final int textTotalTime=0x7f08000c;
        public static final int timeView=0x7f08000a;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int controller=0x7f030001;
        public static final int controller_dvr=0x7f030002;
        public static final int main=0x7f030003;
        public static final int player=0x7f030004;
        public static final int progress_time=0x7f030005;
    }
    public static final class menu {
        public static final int main_menu=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int default_time=0x7f050002;
        public static final int main_url=0x7f050001;
        public static final int menu_title_about=0x7f05000d;
        public static final int menu_title_settings=0x7f05000e;
        public static final int text_audio_only=0x7f05000b;
        public static final int text_button_ok=0x7f050012;
        public static final int text_error=0x7f050008;
        public static final int text_error_code=0x7f050007;
        public static final int text_link_error=0x7f050003;
        public static final int text_link_no_stream_found_error=0x7f050004;
        public static final int text_max_bitrate=0x7f05000c;
        public static final int text_player_changed_bitrate=0x7f05000a;
        public static final int text_player_error=0x7f050005;
        public static final int text_playing_error=0x7f050006;
        public static final int text_quality_automatic=0x7f050010;
        public static final int text_quality_low=0x7f050011;
        public static final int text_quality_selector=0x7f05000f;
        public static final int text_start_player_with_url=0x7f050009;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
        public static final int btnStyle=0x7f060001;
        public static final int progressbarStyle=0x7f060002;
    }
}
