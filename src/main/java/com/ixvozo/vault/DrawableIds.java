/*
 * Declares a fixed table of named int constants with no methods or instance state, so code
 * elsewhere reads each value directly through the class name. Each field is static final and set
 * from an int literal, which makes it a compile-time constant: javac copies the value into every
 * class that reads it, so a changed value reaches those classes only after they are recompiled.
 * The fields are listed in character order of their names. Their values run upward in that same
 * order, one apart, from 2130837504 to 2130837741, which gives 238 distinct values.
 */
package com.ixvozo.vault;

/**
 * Every field is a compile-time constant, so any of them can serve as a case label in a switch.
 * Because no two fields share a value, such a switch never ends up with duplicate labels.
 */
public final class DrawableIds {

    /**
     * First and lowest value; each later field equals this one plus its position in the list, so
     * white_stripe_under_steps at position 237 is 2130837504 + 237 = 2130837741.
     */
    public static final int ab_button = 2130837504;

    public static final int ab_button_d = 2130837505;

    public static final int ab_button_p = 2130837506;

    /**
     * account1 to account4 take the four adjacent values 2130837507 to 2130837510, so account1 + 3
     * equals account4; the numbered runs amex, driversl, id1 to id4, maestro, mastercard, passport
     * and visa are adjacent in the same way.
     */
    public static final int account1 = 2130837507;

    public static final int account2 = 2130837508;

    public static final int account3 = 2130837509;

    public static final int account4 = 2130837510;

    /**
     * actionbar, actionbar_black and actionbar_logo sit at 2130837511 to 2130837513 because a name
     * that is a prefix of another sorts first, so each base name here comes directly before its
     * suffixed forms.
     */
    public static final int actionbar = 2130837511;

    public static final int actionbar_black = 2130837512;

    public static final int actionbar_logo = 2130837513;

    public static final int alert = 2130837514;

    public static final int amex1 = 2130837515;

    public static final int amex2 = 2130837516;

    public static final int amex3 = 2130837517;

    public static final int amex4 = 2130837518;

    public static final int avg_logo_white_about = 2130837519;

    public static final int background = 2130837520;

    public static final int background_full = 2130837521;

    public static final int birth_num = 2130837522;

    public static final int bottom_dashboard = 2130837523;

    /**
     * Character order puts the underscore before lowercase letters, so the eight bread_crumb_
     * fields (2130837524 to 2130837531) all come before the four breadcrumbs_ fields (2130837532
     * to 2130837535).
     */
    public static final int bread_crumb_arrow_heads = 2130837524;

    public static final int bread_crumb_arrow_heads_p = 2130837525;

    public static final int bread_crumb_beginning = 2130837526;

    public static final int bread_crumb_beginning_p = 2130837527;

    public static final int bread_crumb_end = 2130837528;

    public static final int bread_crumb_end_p = 2130837529;

    public static final int bread_crumb_middle = 2130837530;

    public static final int bread_crumb_middle_p = 2130837531;

    public static final int breadcrumbs_arrows = 2130837532;

    public static final int breadcrumbs_end = 2130837533;

    public static final int breadcrumbs_head = 2130837534;

    public static final int breadcrumbs_middle = 2130837535;

    public static final int btn_default_disabled_focused_holo_light = 2130837536;

    public static final int btn_default_disabled_holo_light = 2130837537;

    public static final int btn_default_focused_holo_light = 2130837538;

    public static final int btn_default_holo_light = 2130837539;

    public static final int btn_default_normal_holo_light = 2130837540;

    public static final int btn_default_pressed_holo_light = 2130837541;

    public static final int bubble = 2130837542;

    public static final int bubble_bottom_arrow = 2130837543;

    public static final int bubble_top_arrow = 2130837544;

    public static final int button_bg = 2130837545;

    public static final int cab_background_top_holo_dark = 2130837546;

    public static final int camera_normal = 2130837547;

    public static final int camera_pressed = 2130837548;

    public static final int car = 2130837549;

    public static final int car_insurance = 2130837550;

    public static final int cloud_sync_button_normal = 2130837551;

    public static final int cloud_sync_button_pressed = 2130837552;

    public static final int content_discard = 2130837553;

    public static final int content_edit = 2130837554;

    public static final int content_new = 2130837555;

    public static final int content_remove = 2130837556;

    public static final int copiable_background = 2130837557;

    public static final int copy_to_clipboard = 2130837558;

    public static final int corner_bl = 2130837559;

    public static final int corner_br = 2130837560;

    public static final int corner_tl = 2130837561;

    public static final int corner_tr = 2130837562;

    public static final int credit_card = 2130837563;

    /**
     * discover has only three numbered fields, 2130837564 to 2130837566, so discover1 + 3 is doc
     * rather than a discover value; the numbered runs differ in length, and freq_flyer has just
     * two (2130837582 and 2130837583).
     */
    public static final int discover1 = 2130837564;

    public static final int discover2 = 2130837565;

    public static final int discover3 = 2130837566;

    public static final int doc = 2130837567;

    public static final int dot_active = 2130837568;

    public static final int dot_inactive = 2130837569;

    public static final int dots_bg = 2130837570;

    public static final int driversl1 = 2130837571;

    public static final int driversl2 = 2130837572;

    public static final int driversl3 = 2130837573;

    public static final int driversl4 = 2130837574;

    public static final int dropbox = 2130837575;

    public static final int edit_text_holo_dark = 2130837576;

    public static final int eula_bg = 2130837577;

    public static final int eula_text = 2130837578;

    public static final int file = 2130837579;

    public static final int folder_normal = 2130837580;

    public static final int folder_pressed = 2130837581;

    public static final int freq_flyer1 = 2130837582;

    public static final int freq_flyer2 = 2130837583;

    public static final int google_drive = 2130837584;

    public static final int health = 2130837585;

    public static final int horizontal = 2130837586;

    public static final int horizontal_separator = 2130837587;

    public static final int ic_menu_camera_land = 2130837588;

    public static final int ic_menu_copy_holo_dark = 2130837589;

    public static final int icon_success = 2130837590;

    /**
     * The bare id (2130837591) is one below id1 (2130837592), so id + 1 equals id1 and id + 4
     * equals id4 (2130837595).
     */
    public static final int id = 2130837591;

    public static final int id1 = 2130837592;

    public static final int id2 = 2130837593;

    public static final int id3 = 2130837594;

    public static final int id4 = 2130837595;

    public static final int image = 2130837596;

    public static final int images_crop = 2130837597;

    public static final int images_rotate_left = 2130837598;

    public static final int images_rotate_right = 2130837599;

    public static final int important_message = 2130837600;

    public static final int indicator_autocrop = 2130837601;

    public static final int item_icon_mask = 2130837602;

    public static final int link_background = 2130837603;

    public static final int loading = 2130837604;

    public static final int lock_big = 2130837605;

    public static final int locker = 2130837606;

    public static final int login = 2130837607;

    public static final int logo = 2130837608;

    public static final int maestro1 = 2130837609;

    public static final int maestro2 = 2130837610;

    public static final int maestro3 = 2130837611;

    public static final int maestro4 = 2130837612;

    public static final int mastercard1 = 2130837613;

    public static final int mastercard2 = 2130837614;

    public static final int mastercard3 = 2130837615;

    public static final int mastercard4 = 2130837616;

    public static final int menuitem_background = 2130837617;

    public static final int menuitem_background_focus = 2130837618;

    public static final int menuitem_background_pressed = 2130837619;

    public static final int navigation_accept = 2130837620;

    public static final int navigation_accept_disabled = 2130837621;

    public static final int navigation_back = 2130837622;

    public static final int navigation_background = 2130837623;

    public static final int navigation_cancel = 2130837624;

    public static final int navigation_forward = 2130837625;

    public static final int navigation_forward_disabled = 2130837626;

    public static final int navigation_locker = 2130837627;

    public static final int navigation_menu = 2130837628;

    public static final int navigation_previous_item = 2130837629;

    public static final int newitem_background = 2130837630;

    public static final int note = 2130837631;

    public static final int passport1 = 2130837632;

    public static final int passport2 = 2130837633;

    public static final int passport3 = 2130837634;

    public static final int passport4 = 2130837635;

    public static final int pdf = 2130837636;

    public static final int photo_frame = 2130837637;

    public static final int picture = 2130837638;

    public static final int popup = 2130837639;

    public static final int popup_down = 2130837640;

    public static final int popup_left = 2130837641;

    public static final int popup_left_down = 2130837642;

    public static final int popup_right = 2130837643;

    public static final int popup_right_down = 2130837644;

    public static final int quickaction_arrow_down = 2130837645;

    public static final int quickaction_arrow_up = 2130837646;

    public static final int quickaction_bottom_frame = 2130837647;

    public static final int quickaction_slider_background = 2130837648;

    /**
     * quickaction_slider_btn (2130837649) comes before its four suffixed forms at 2130837650 to
     * 2130837653, and the two grip fields follow at 2130837654 and 2130837655.
     */
    public static final int quickaction_slider_btn = 2130837649;

    public static final int quickaction_slider_btn_normal = 2130837650;

    public static final int quickaction_slider_btn_on = 2130837651;

    public static final int quickaction_slider_btn_pressed = 2130837652;

    public static final int quickaction_slider_btn_selected = 2130837653;

    public static final int quickaction_slider_grip_left = 2130837654;

    public static final int quickaction_slider_grip_right = 2130837655;

    public static final int quickaction_top_frame = 2130837656;

    public static final int quickcontact_drop_shadow = 2130837657;

    public static final int red_stripe_portrait = 2130837658;

    public static final int rounded_square = 2130837659;

    public static final int secure_note = 2130837660;

    public static final int selector_button = 2130837661;

    public static final int selector_button_text = 2130837662;

    public static final int selector_camera_button = 2130837663;

    public static final int selector_cloud_button = 2130837664;

    public static final int selector_folder_button = 2130837665;

    public static final int separator = 2130837666;

    public static final int shadow_bottom = 2130837667;

    public static final int shadow_left = 2130837668;

    public static final int shadow_right = 2130837669;

    public static final int shadow_top = 2130837670;

    public static final int slider_horizontal = 2130837671;

    public static final int slider_vertical = 2130837672;

    public static final int social_sec = 2130837673;

    public static final int social_share = 2130837674;

    public static final int splash_activation_icon = 2130837675;

    /**
     * The textfield_ fields fill 2130837676 to 2130837686; textfield_mistake_holo_dark
     * (2130837681) comes before the five multiline fields (2130837682 to 2130837686) because "mi"
     * sorts before "mu".
     */
    public static final int textfield_activated_holo_dark = 2130837676;

    public static final int textfield_default_holo_dark = 2130837677;

    public static final int textfield_disabled_focused_holo_dark = 2130837678;

    public static final int textfield_disabled_holo_dark = 2130837679;

    public static final int textfield_focused_holo_dark = 2130837680;

    public static final int textfield_mistake_holo_dark = 2130837681;

    public static final int textfield_multiline_activated_holo_dark = 2130837682;

    public static final int textfield_multiline_default_holo_dark = 2130837683;

    public static final int textfield_multiline_disabled_focused_holo_dark = 2130837684;

    public static final int textfield_multiline_disabled_holo_dark = 2130837685;

    public static final int textfield_multiline_focused_holo_dark = 2130837686;

    public static final int title_color = 2130837687;

    public static final int top_bar = 2130837688;

    public static final int translucent_button = 2130837689;

    public static final int translucent_button_background = 2130837690;

    public static final int translucent_button_clicked = 2130837691;

    public static final int tutorial_editfile = 2130837692;

    public static final int tutorial_settings = 2130837693;

    public static final int tutorial_springboard = 2130837694;

    public static final int txt = 2130837695;

    /**
     * The vault_ fields fill 2130837696 to 2130837735, forty consecutive values;
     * vault_credit1/vault_credit2 (2130837703, 2130837704) and
     * vault_medical_icon1/vault_medical_icon2 (2130837717, 2130837718) are the only pairs among
     * them that differ by a trailing 1 and 2.
     */
    public static final int vault_actionbar_logo = 2130837696;

    public static final int vault_amex = 2130837697;

    public static final int vault_avi_file = 2130837698;

    public static final int vault_bank = 2130837699;

    public static final int vault_birth_number = 2130837700;

    public static final int vault_bmp_file = 2130837701;

    public static final int vault_car_assist = 2130837702;

    public static final int vault_credit1 = 2130837703;

    public static final int vault_credit2 = 2130837704;

    public static final int vault_doc_file = 2130837705;

    public static final int vault_frequent = 2130837706;

    public static final int vault_generic_file = 2130837707;

    public static final int vault_generic_icon = 2130837708;

    public static final int vault_icon = 2130837709;

    public static final int vault_id_icon = 2130837710;

    public static final int vault_insurance = 2130837711;

    public static final int vault_jpg_file = 2130837712;

    public static final int vault_license_icon = 2130837713;

    public static final int vault_login_icon = 2130837714;

    public static final int vault_logo = 2130837715;

    public static final int vault_mastercard = 2130837716;

    public static final int vault_medical_icon1 = 2130837717;

    public static final int vault_medical_icon2 = 2130837718;

    public static final int vault_mp3_file = 2130837719;

    public static final int vault_music_file = 2130837720;

    public static final int vault_note = 2130837721;

    public static final int vault_ogg_file = 2130837722;

    public static final int vault_overlay = 2130837723;

    public static final int vault_passport = 2130837724;

    public static final int vault_pdf_file = 2130837725;

    public static final int vault_picture = 2130837726;

    public static final int vault_png_file = 2130837727;

    public static final int vault_secured_note = 2130837728;

    public static final int vault_tif_file = 2130837729;

    public static final int vault_txt_file = 2130837730;

    public static final int vault_user_icon = 2130837731;

    public static final int vault_video_file = 2130837732;

    public static final int vault_visa = 2130837733;

    public static final int vault_wav_file = 2130837734;

    public static final int vault_xls_file = 2130837735;

    public static final int vertical = 2130837736;

    public static final int visa1 = 2130837737;

    public static final int visa2 = 2130837738;

    public static final int visa3 = 2130837739;

    public static final int visa4 = 2130837740;

    /**
     * Last and highest value, 237 above ab_button, so no field holds a value outside 2130837504 to
     * 2130837741.
     */
    public static final int white_stripe_under_steps = 2130837741;
}
