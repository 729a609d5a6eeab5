package miveren.hlibs;

public final class R {
  private R() {}

  public static final class attr {
    public static int src=0x7f0403d7;

    public static int text=0x7f04042b;

    private attr() {}
  }

  public static final class color {
    public static int hn_colorAccent=0x7f060066;

    public static int hn_colorPrimary=0x7f060067;

    public static int hn_colorPrimaryDark=0x7f060068;

    public static int hn_windowsBackgroudDark=0x7f060069;

    public static int hn_windowsBackgroudLight=0x7f06006a;

    private color() {}
  }

  public static final class dimen {
    public static int activity_horizontal_margin=0x7f070051;

    public static int activity_vertical_margin=0x7f070052;

    public static int app_large_margin=0x7f070053;

    public static int app_medium_margin=0x7f070054;

    public static int app_small_margin=0x7f070055;

    public static int app_super_small_margin=0x7f070056;

    public static int dimen_large=0x7f070094;

    public static int dimen_large_corner=0x7f070095;

    public static int dimen_medium=0x7f070096;

    public static int dimen_small=0x7f070097;

    public static int dimen_super_large=0x7f070098;

    public static int dimen_super_small=0x7f070099;

    public static int dimen_toolbar_margin_bottom=0x7f07009a;

    public static int hn_default_margin=0x7f0700a7;

    public static int hn_default_padding=0x7f0700a8;

    private dimen() {}
  }

  public static final class drawable {
    public static int baseline_update=0x7f08007c;

    public static int hn_ic_autorenew=0x7f08008b;

    public static int hn_ic_email=0x7f08008c;

    public static int hn_ic_info=0x7f08008d;

    public static int hn_ic_message=0x7f08008e;

    public static int hn_telegram=0x7f08008f;

    public static int hnlibs_ic_add_box=0x7f080090;

    public static int hnlibs_ic_add_location=0x7f080091;

    public static int hnlibs_ic_clear=0x7f080092;

    public static int hnlibs_ic_delete=0x7f080093;

    public static int hnlibs_ic_my_location=0x7f080094;

    public static int hnlibs_ic_refresh=0x7f080095;

    public static int ic_account_box=0x7f080096;

    public static int ic_baseline_system_update_24=0x7f08009d;

    public static int ic_bubble=0x7f08009e;

    public static int ic_bug=0x7f08009f;

    public static int ic_chevron_left=0x7f0800a0;

    public static int ic_flag_us=0x7f0800a7;

    public static int ic_flag_vi=0x7f0800a8;

    public static int ic_image_holder=0x7f0800aa;

    public static int ic_language=0x7f0800ac;

    public static int ic_lock=0x7f0800ae;

    public static int ic_open=0x7f0800b8;

    public static int ic_pageview=0x7f0800b9;

    public static int ic_phone=0x7f0800ba;

    public static int ic_share=0x7f0800bd;

    public static int ic_smartphone=0x7f0800be;

    public static int ico_back=0x7f0800c1;

    private drawable() {}
  }

  public static final class id {
    public static int app_bar=0x7f090050;

    public static int btnCancel=0x7f09005f;

    public static int btnClose=0x7f090060;

    public static int btnOtherSettings=0x7f090061;

    public static int btnSkipt=0x7f090062;

    public static int btnUpdate=0x7f090063;

    public static int btn_fab=0x7f090064;

    public static int btn_install_myplaces=0x7f090065;

    public static int buttonLoadloc=0x7f090067;

    public static int buttonSave=0x7f090069;

    public static int card_view=0x7f09006c;

    public static int card_warning=0x7f09006d;

    public static int chipGroup=0x7f090077;

    public static int drawer_layout=0x7f0900a5;

    public static int editText=0x7f0900ab;

    public static int hnRvListDevices=0x7f0900d1;

    public static int hn_activity_charactor_picker=0x7f0900d2;

    public static int hn_block_change_location=0x7f0900d3;

    public static int hn_btnChangeLocation=0x7f0900d4;

    public static int hn_editext_address=0x7f0900d5;

    public static int hn_editext_label=0x7f0900d6;

    public static int hn_editext_latitude=0x7f0900d7;

    public static int hn_editext_longitude=0x7f0900d8;

    public static int hn_image_view=0x7f0900d9;

    public static int hn_rcvListWifi=0x7f0900da;

    public static int hn_rd_picked=0x7f0900db;

    public static int hn_recyleview_listsave_location=0x7f0900dc;

    public static int hn_rv_list_storages=0x7f0900dd;

    public static int hn_textview_loading=0x7f0900de;

    public static int hn_textview_loading_warnning=0x7f0900df;

    public static int hn_tv_path=0x7f0900e0;

    public static int hn_tv_title=0x7f0900e1;

    public static int hnlibs_btnAddMoreLocation=0x7f0900e2;

    public static int hnlibs_btnGetlocation=0x7f0900e3;

    public static int htextview_changes=0x7f0900e7;

    public static int imageViewIcon=0x7f0900f0;

    public static int layout=0x7f090100;

    public static int mnInstallOpenID=0x7f090129;

    public static int mn_clear=0x7f09012a;

    public static int mn_share=0x7f09012b;

    public static int progressBar=0x7f09017e;

    public static int rcListFiles=0x7f090183;

    public static int sw_autotheme=0x7f0901ca;

    public static int sw_darktheme=0x7f0901cb;

    public static int text=0x7f0901db;

    public static int textDesc=0x7f0901dd;

    public static int textField=0x7f0901df;

    public static int textView=0x7f0901e4;

    public static int textView1=0x7f0901e5;

    public static int textView11=0x7f0901e6;

    public static int textView14=0x7f0901e7;

    public static int textViewAddress=0x7f0901e8;

    public static int textViewDesc=0x7f0901e9;

    public static int textViewLabel=0x7f0901ea;

    public static int textViewShowMoreQuote=0x7f0901eb;

    public static int text_number=0x7f0901ef;

    public static int toolbar=0x7f0901fb;

    public static int txtSize=0x7f090207;

    public static int txtdefpath=0x7f090208;

    public static int webview=0x7f090215;

    private id() {}
  }

  public static final class layout {
    public static int appbar=0x7f0c0025;

    public static int appbar_back=0x7f0c0026;

    public static int hchanges=0x7f0c0038;

    public static int hn_activity_charactor_picker=0x7f0c0039;

    public static int hn_activity_crash_viewer=0x7f0c003a;

    public static int hn_add_custom_location=0x7f0c003b;

    public static int hn_bt_devices=0x7f0c003c;

    public static int hn_content_wifi_selector=0x7f0c003d;

    public static int hn_dialog_download=0x7f0c003e;

    public static int hn_dialog_facebook_login=0x7f0c003f;

    public static int hn_dialog_getupdate=0x7f0c0040;

    public static int hn_dialog_settings=0x7f0c0041;

    public static int hn_file_selector=0x7f0c0042;

    public static int hn_item_list_storage=0x7f0c0043;

    public static int hn_item_location_view=0x7f0c0044;

    public static int hn_item_one_input=0x7f0c0045;

    public static int hn_item_one_input_password=0x7f0c0046;

    public static int hn_lazy_backable_activity=0x7f0c0047;

    public static int hn_lazy_cardview=0x7f0c0048;

    public static int hn_lazy_content=0x7f0c0049;

    public static int hn_lazy_item_bt_list=0x7f0c004a;

    public static int hn_lazy_item_list=0x7f0c004b;

    public static int hn_lazy_view1=0x7f0c004c;

    public static int hn_loading=0x7f0c004d;

    public static int hn_location_picker_dialog=0x7f0c004e;

    public static int hn_progress_bar=0x7f0c004f;

    public static int hn_setting_templates=0x7f0c0050;

    public static int hn_sheet_database_fail=0x7f0c0051;

    public static int hn_storage_picker=0x7f0c0052;

    public static int hn_toolbar=0x7f0c0053;

    public static int hn_toolbar_padding=0x7f0c0054;

    public static int hn_toolbar_transparent=0x7f0c0055;

    public static int hn_web_activity=0x7f0c0056;

    public static int hn_wifi_list=0x7f0c0057;

    public static int hsiderbarbutton=0x7f0c0058;

    public static int layout_dialog_number_picker=0x7f0c005c;

    public static int layout_fab_small=0x7f0c005d;

    public static int modal_select_app_icon=0x7f0c0071;

    private layout() {}
  }

  public static final class menu {
    public static int crash_report=0x7f0e0000;

    public static int hn_social_setup=0x7f0e0001;

    private menu() {}
  }

  public static final class mipmap {
    public static int hn_ic_openid=0x7f0f0000;

    private mipmap() {}
  }

  public static final class string {
    public static int beta_test_desc=0x7f11001e;

    public static int black_theme_des=0x7f11001f;

    public static int bluetooth_not_enable=0x7f110020;

    public static int bluetooth_pair=0x7f110021;

    public static int bssid=0x7f110028;

    public static int cancel=0x7f110029;

    public static int cat_update=0x7f11002a;

    public static int cat_update_sum=0x7f11002b;

    public static int change_default_storage_path=0x7f11002c;

    public static int clear=0x7f110030;

    public static int close=0x7f110032;

    public static int daynigh_desc=0x7f110043;

    public static int featiure_update=0x7f11004b;

    public static int from_android_7_0_and_notice=0x7f11004c;

    public static int get_update=0x7f11004d;

    public static int help=0x7f11004e;

    public static int hn_about=0x7f110050;

    public static int hn_about_app=0x7f110051;

    public static int hn_about_sum=0x7f110052;

    public static int hn_acra=0x7f110053;

    public static int hn_add=0x7f110054;

    public static int hn_address=0x7f110055;

    public static int hn_alpha=0x7f110056;

    public static int hn_alpha_sum=0x7f110057;

    public static int hn_alphawarn=0x7f110058;

    public static int hn_anage_your_places=0x7f110059;

    public static int hn_another_setting=0x7f11005a;

    public static int hn_author=0x7f11005b;

    public static int hn_author_sum=0x7f11005c;

    public static int hn_beta=0x7f11005d;

    public static int hn_beta_check=0x7f11005e;

    public static int hn_beta_sum=0x7f11005f;

    public static int hn_bug_handle=0x7f110060;

    public static int hn_changes=0x7f110061;

    public static int hn_changes_sum=0x7f110062;

    public static int hn_close=0x7f110063;

    public static int hn_download=0x7f110064;

    public static int hn_download_failed=0x7f110065;

    public static int hn_download_file=0x7f110066;

    public static int hn_feedback=0x7f110067;

    public static int hn_feedback_email=0x7f110068;

    public static int hn_feedback_email_sum=0x7f110069;

    public static int hn_feedback_mess=0x7f11006a;

    public static int hn_feedback_mess_sum=0x7f11006b;

    public static int hn_feedback_tmess=0x7f11006c;

    public static int hn_get_loc=0x7f11006d;

    public static int hn_get_openid_apps=0x7f11006e;

    public static int hn_handle_bug=0x7f11006f;

    public static int hn_handle_bug_sum=0x7f110070;

    public static int hn_in_update=0x7f110071;

    public static int hn_in_update_sum=0x7f110072;

    public static int hn_install=0x7f110073;

    public static int hn_install_desc=0x7f110074;

    public static int hn_intenal_storage=0x7f110075;

    public static int hn_label=0x7f110076;

    public static int hn_loading=0x7f110077;

    public static int hn_manage_your_places=0x7f110078;

    public static int hn_may_be_your_sdcard_broken_or_removed_from_phone_insert_it_or_reboot_and_reopen_app=0x7f110079;

    public static int hn_move_file=0x7f11007a;

    public static int hn_other_setting=0x7f11007b;

    public static int hn_release_sum=0x7f11007c;

    public static int hn_reset_settings_and_data=0x7f11007d;

    public static int hn_save=0x7f11007e;

    public static int hn_select_a_file=0x7f11007f;

    public static int hn_select_location=0x7f110080;

    public static int hn_storage=0x7f110081;

    public static int hn_storage_sum=0x7f110082;

    public static int hn_unable_read_last_sdcard_data_what_do_you_want=0x7f110083;

    public static int hn_update_beta_version=0x7f110084;

    public static int hn_version=0x7f110085;

    public static int hnlib_unable_get_loc=0x7f110086;

    public static int hnlibs_no_facebook=0x7f110087;

    public static int hnlibs_tap_open_gps=0x7f110088;

    public static int hnlibs_use_current_location=0x7f110089;

    public static int hnresume=0x7f11008a;

    public static int ignore_this_update=0x7f11008c;

    public static int install_new_update=0x7f11008d;

    public static int install_openid_apps=0x7f11008e;

    public static int joint_beta_testing_program=0x7f110090;

    public static int language_sum=0x7f110091;

    public static int languages=0x7f110092;

    public static int lorem_ipsum=0x7f110093;

    public static int more_setting=0x7f1100ba;

    public static int new_beta=0x7f1100fa;

    public static int ok=0x7f1100fd;

    public static int open=0x7f1100fe;

    public static int privacy=0x7f110105;

    public static int release=0x7f110106;

    public static int select_app_icon=0x7f11010b;

    public static int select_default_storage_location=0x7f11010c;

    public static int ssid=0x7f11010f;

    public static int submit_crash=0x7f110111;

    public static int this_is_default_path_for_backup_storage_data_and_another_cache_data=0x7f110113;

    public static int update_avaiable=0x7f110115;

    public static int update_beta=0x7f110116;

    public static int use_black_theme=0x7f110117;

    public static int use_day_night_theme=0x7f110118;

    public static int view_crash=0x7f11011b;

    public static int view_crash_sum=0x7f11011c;

    public static int with_android_4_3_and_lower_sd_cards_are_not_recommended=0x7f11011d;

    public static int yes=0x7f11011e;

    private string() {}
  }

  public static final class style {
    public static int Cutout=0x7f120125;

    public static int DefaultTheme=0x7f120126;

    public static int Dialog=0x7f120127;

    public static int HDark=0x7f120128;

    public static int HFTheme=0x7f120129;

    public static int HNTheme=0x7f12012a;

    public static int HNTheme_Base=0x7f12012b;

    public static int HNTheme_Dark=0x7f12012c;

    public static int HNTheme_Dark_Base=0x7f12012d;

    public static int HNTheme_Dialog=0x7f12012e;

    public static int HNTheme_DialogMin_NoActionBar=0x7f120130;

    public static int HNTheme_Dialog_NoActionBar=0x7f12012f;

    public static int Infinity=0x7f120131;

    public static int InfinityTheme=0x7f120132;

    public static int hnborderlessButtonStyle=0x7f120490;

    public static int selectableItemBackground=0x7f120491;

    private style() {}
  }

  public static final class styleable {
    public static int[] HSiderBarButton={0x7f0403d7, 0x7f04042b};

    /**
     * <p>This symbol is the offset where the {@link miveren.hlibs.R.attr#src}
     * attribute's value can be found in the {@link #HSiderBarButton} array.</p>
     */
    public static int HSiderBarButton_src=0;

    public static int HSiderBarButton_text=1;

    private styleable() {}
  }

  public static final class xml {
    public static int file_path=0x7f140000;

    public static int hn_build_changes=0x7f140001;

    public static int hn_configure_about=0x7f140002;

    public static int hn_configure_update=0x7f140003;

    public static int hn_languages=0x7f140004;

    private xml() {}
  }
}
