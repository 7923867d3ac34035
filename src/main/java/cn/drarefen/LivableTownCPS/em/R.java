package cn.drarefen.LivableTownCPS.em;

public final class R {
    public static final class attr {
        public static final int adapterViewBackground=0x7f010002;
        public static final int buttonBarButtonStyle=0x7f010001;
        public static final int buttonBarStyle=0x7f010000;
        public static final int headerBackground=0x7f010003;
        public static final int headerTextColor=0x7f010004;
        public static final int mode1=0x7f010005;
    }
    public static final class drawable {
        public static final int account_merge_backup_checked=0x7f020000;
        public static final int account_merge_backup_unchecked=0x7f020001;
        public static final int arrowright=0x7f020002;
        public static final int bantousu=0x7f020003;
        public static final int bg=0x7f020004;
        public static final int bg_edittext=0x7f020005;
        public static final int bg_edittext1=0x7f020006;
        public static final int bg_edittext2=0x7f020007;
        public static final int bg_edittext_focused=0x7f020008;
        public static final int bg_edittext_focused1=0x7f020009;
        public static final int bg_edittext_focused2=0x7f02000a;
        public static final int bg_edittext_normal=0x7f02000b;
        public static final int bg_edittext_normal1=0x7f02000c;
        public static final int bg_edittext_normal2=0x7f02000d;
        public static final int chajiaofei=0x7f02000e;
        public static final int clock_2=0x7f02000f;
        public static final int date=0x7f020010;
        public static final int empty=0x7f020011;
        public static final int flag1=0x7f020012;
        public static final int flag2=0x7f020013;
        public static final int flag3=0x7f020014;
        public static final int flag4=0x7f020015;
        public static final int flash_off=0x7f020016;
        public static final int flash_on=0x7f020017;
        public static final int home_btn_bg_d=0x7f020018;
        public static final int ic_launcher=0x7f020019;
        public static final int jierenwu=0x7f02001a;
        public static final int kantongzhi=0x7f02001b;
        public static final int layout_selecter=0x7f02001c;
        public static final int loading_style=0x7f02001d;
        public static final int loading_style1=0x7f02001e;
        public static final int loadingbar=0x7f02001f;
        public static final int login_password=0x7f020020;
        public static final int login_password_focus=0x7f020021;
        public static final int login_user=0x7f020022;
        public static final int login_user_focus=0x7f020023;
        public static final int lv_backtotop=0x7f020024;
        public static final int me_head_bg=0x7f020025;
        public static final int navigation_back=0x7f020026;
        public static final int notice_no=0x7f020027;
        public static final int notice_yes=0x7f020028;
        public static final int pulltorefresh_down_arrow=0x7f020029;
        public static final int pulltorefresh_up_arrow=0x7f02002a;
        public static final int qingxiaojia=0x7f02002b;
        public static final int radiobtn_normal=0x7f02002c;
        public static final int radiobtn_select=0x7f02002d;
        public static final int receivesupplies=0x7f02002e;
        public static final int rediobutton=0x7f02002f;
        public static final int rijian=0x7f020030;
        public static final int selector_tab_background=0x7f020031;
        public static final int splash=0x7f020032;
        public static final int sun=0x7f020033;
        public static final int tabwidget=0x7f020034;
        public static final int tianyezhu=0x7f020035;
        public static final int transparent=0x7f02003f;
        public static final int user_group=0x7f020036;
        public static final int userico=0x7f020037;
        public static final int weiuxiu_null=0x7f020038;
        public static final int wheel_bg=0x7f020039;
        public static final int wheel_val=0x7f02003a;
        public static final int wuyefee=0x7f02003b;
        public static final int wuyefee_touch=0x7f02003c;
        public static final int xuehanggui=0x7f02003d;
        public static final int zuoxunjian=0x7f02003e;
    }
    public static final class string {
        public static final int action_settings=0x7f090000;
        public static final int app_name=0x7f090001;
        public static final int hello=0x7f090002;
        public static final int hello_world=0x7f090003;
        public static final int pull_to_refresh_pull_label=0x7f090004;
        public static final int pull_to_refresh_refreshing_label=0x7f090005;
        public static final int pull_to_refresh_release_label=0x7f090006;
        public static final int pull_to_refresh_tap_label=0x7f090007;
        public static final int title_activity_pic_detail=0x7f090008;
        public static final int title_activity_rjadd=0x7f090009;
        public static final int url=0x7f09000a;
        public static final int urlgov=0x7f09000b;
        public static final int versionurl=0x7f09000c;
    }
    public static final class style {

        public static final int AppBaseTheme=0x7f050000;

        public static final int AppTheme=0x7f050003;

        public static final int ButtonBar=0x7f050004;

        public static final int ButtonBarButton=0x7f050005;

        public static final int FullscreenActionBarStyle=0x7f050001;

        public static final int FullscreenTheme=0x7f050002;

        public static final int Transparent1=0x7f050006;
    }
    public static final class id {
        public static final int action_settings=0x7f0800d3;
        public static final int admin_name=0x7f08004f;
        public static final int appointed_time=0x7f0800be;
        public static final int approve_note=0x7f0800a8;
        public static final int approve_person=0x7f0800ab;
        public static final int approve_time=0x7f0800ac;
        public static final int area=0x7f080060;
        public static final int areapic=0x7f080061;
        public static final int auto_focus=0x7f080000;
        public static final int autoimg=0x7f08002a;
        public static final int back_time=0x7f0800ad;
        public static final int bascinfo=0x7f080090;
        public static final int both=0x7f08000e;
        public static final int bt_load=0x7f080053;
        public static final int btn_add_qrcode=0x7f080078;
        public static final int btn_back=0x7f080013;
        public static final int btn_cancel_scan=0x7f08003a;
        public static final int btn_datetime_cancel=0x7f08008f;
        public static final int btn_datetime_sure=0x7f08008e;
        public static final int btn_scan_barcode=0x7f08006d;
        public static final int button_pic=0x7f080074;
        public static final int check_person=0x7f0800a9;
        public static final int check_time=0x7f0800aa;
        public static final int comname=0x7f08003d;
        public static final int complaint_info=0x7f080096;
        public static final int complaint_number=0x7f080091;
        public static final int complaint_obj=0x7f080092;
        public static final int complaint_time=0x7f080093;
        public static final int complaint_type=0x7f080094;
        public static final int complete_time=0x7f08007d;
        public static final int completed_date=0x7f0800c1;
        public static final int condition=0x7f08005b;
        public static final int content=0x7f08001c;
        public static final int cover_user_photo=0x7f08003b;
        public static final int create_time=0x7f080016;
        public static final int day=0x7f08008c;
        public static final int decode=0x7f080001;
        public static final int decode_failed=0x7f080002;
        public static final int decode_succeeded=0x7f080003;
        public static final int del=0x7f080048;
        public static final int dept=0x7f080071;
        public static final int dept_name=0x7f080031;
        public static final int deptshenpi=0x7f0800a2;
        public static final int dispatching_date=0x7f0800c0;
        public static final int dispatching_personnel=0x7f0800b7;
        public static final int empname=0x7f08003c;
        public static final int empno=0x7f08003e;
        public static final int empty=0x7f08005a;
        public static final int encode_failed=0x7f080004;
        public static final int encode_succeeded=0x7f080005;
        public static final int endDate=0x7f080034;
        public static final int endDateBt=0x7f080035;
        public static final int end_time=0x7f080019;
        public static final int et_qr_string=0x7f080077;
        public static final int f=0x7f080020;
        public static final int finfo=0x7f080098;
        public static final int finfo1=0x7f0800ca;
        public static final int finfo2=0x7f0800cb;
        public static final int finfo3=0x7f0800cc;
        public static final int finfo4=0x7f0800cd;
        public static final int finfo5=0x7f0800ce;
        public static final int gongdanchuli=0x7f0800cf;
        public static final int gongdanjiandu=0x7f0800d0;
        public static final int gongdanyanzheng=0x7f0800d1;
        public static final int gridview=0x7f080006;
        public static final int hour=0x7f08008d;
        public static final int info=0x7f08002f;
        public static final int infoarea=0x7f080052;
        public static final int itemandnum=0x7f080045;
        public static final int itemname=0x7f080049;
        public static final int itemnumber=0x7f08004a;
        public static final int iv_qr_image=0x7f080079;
        public static final int jingduchaxun=0x7f0800a5;
        public static final int jingduchaxun1=0x7f0800a6;
        public static final int jointime=0x7f08004d;
        public static final int launch_product_query=0x7f080007;
        public static final int leave_reason=0x7f080037;
        public static final int leave_type=0x7f0800a7;
        public static final int left=0x7f080056;
        public static final int line1=0x7f08003f;
        public static final int line3=0x7f080040;
        public static final int line6=0x7f080041;
        public static final int ll1=0x7f080011;
        public static final int ll_backwork=0x7f0800ae;
        public static final int luser=0x7f080055;
        public static final int lv_backtotop=0x7f08001e;
        public static final int managershenpi=0x7f0800a4;
        public static final int materials=0x7f080084;
        public static final int measure=0x7f080063;
        public static final int month=0x7f08008b;
        public static final int mrl=0x7f08001f;
        public static final int my_list=0x7f08001d;
        public static final int name=0x7f080022;
        public static final int notes=0x7f08007c;
        public static final int num=0x7f08005e;
        public static final int officesupplies=0x7f080083;
        public static final int offlinepay=0x7f0800b0;
        public static final int order_type=0x7f0800b3;
        public static final int owner_name=0x7f0800ba;
        public static final int owner_phone=0x7f0800bb;
        public static final int ownermobile=0x7f08002d;
        public static final int ownername=0x7f08002c;
        public static final int ownertv=0x7f080057;
        public static final int patrol_staff=0x7f080070;
        public static final int patrolid=0x7f08006e;
        public static final int patrolinfo=0x7f080075;
        public static final int patrolname=0x7f08006f;
        public static final int patrolposition=0x7f080073;
        public static final int patroltime=0x7f080072;
        public static final int pay=0x7f08002b;
        public static final int pdspay=0x7f0800b1;
        public static final int pg=0x7f080054;
        public static final int pi_name=0x7f08005d;
        public static final int pname=0x7f08005f;
        public static final int preview_view=0x7f080038;
        public static final int processing_date=0x7f08009a;
        public static final int processing_pinions=0x7f0800c2;
        public static final int processing_results=0x7f08009b;
        public static final int progress=0x7f080064;
        public static final int proinfo=0x7f0800bf;
        public static final int project_name=0x7f08001b;
        public static final int proresult=0x7f080099;
        public static final int pullDownFromTop=0x7f08000f;
        public static final int pullUpFromBottom=0x7f080010;
        public static final int pull_refresh_expandable_list=0x7f080065;
        public static final int pull_refresh_grid=0x7f080066;
        public static final int pull_refresh_list=0x7f08006a;
        public static final int pull_refresh_scrollview=0x7f08006b;
        public static final int pull_refresh_webview=0x7f08006c;
        public static final int pull_to_refresh_image=0x7f080069;
        public static final int pull_to_refresh_progress=0x7f080068;
        public static final int pull_to_refresh_text=0x7f080067;
        public static final int pwd=0x7f080028;
        public static final int pwdimg=0x7f080029;
        public static final int query=0x7f08005c;
        public static final int quit=0x7f080008;
        public static final int radioGroup=0x7f0800af;
        public static final int real_amt=0x7f0800c3;
        public static final int realtabcontent=0x7f0800d2;
        public static final int receive_time=0x7f08007a;
        public static final int reception_people=0x7f080095;
        public static final int rectify_time=0x7f08007b;
        public static final int rectify_user=0x7f080062;
        public static final int releaseinfo=0x7f08004e;
        public static final int releasemetarials=0x7f080087;
        public static final int releasesupplies=0x7f080086;
        public static final int releasetime=0x7f080050;
        public static final int repair_date=0x7f0800b5;
        public static final int repair_info=0x7f0800b9;
        public static final int repair_number=0x7f0800b2;
        public static final int repair_personnel=0x7f0800bc;
        public static final int repair_type=0x7f0800bd;
        public static final int repair_unit=0x7f0800b8;
        public static final int representative=0x7f0800b6;
        public static final int restart_preview=0x7f080009;
        public static final int return_scan_result=0x7f08000a;
        public static final int right=0x7f080021;
        public static final int rijianadd=0x7f08007e;
        public static final int rijianquery=0x7f08007f;
        public static final int rijianyanzheng=0x7f080080;
        public static final int rijianzhenggai=0x7f080081;
        public static final int rsquery=0x7f080085;
        public static final int search_book_contents_failed=0x7f08000b;
        public static final int search_book_contents_succeeded=0x7f08000c;
        public static final int shenqing=0x7f0800a1;
        public static final int spinner=0x7f08002e;
        public static final int spinnerstatus=0x7f080042;
        public static final int staff_name=0x7f080030;
        public static final int startDate=0x7f080032;
        public static final int startDateBt=0x7f080033;
        public static final int start_time=0x7f080018;
        public static final int status=0x7f080047;
        public static final int sub=0x7f080076;
        public static final int subform=0x7f080097;
        public static final int submitinfo=0x7f080051;
        public static final int textview=0x7f080088;
        public static final int thetime=0x7f080082;
        public static final int time=0x7f080024;
        public static final int time22222=0x7f080023;
        public static final int timePicker1=0x7f080089;
        public static final int time_total=0x7f080036;
        public static final int titietext=0x7f080017;
        public static final int title=0x7f080012;
        public static final int toupiao=0x7f080014;
        public static final int tousuchuli=0x7f080058;
        public static final int tousujiandu=0x7f080059;
        public static final int trree=0x7f08001a;
        public static final int unit=0x7f08004b;
        public static final int urgency_level=0x7f0800b4;
        public static final int user=0x7f080046;
        public static final int username=0x7f080026;
        public static final int usernameimg=0x7f080027;
        public static final int uses=0x7f08004c;
        public static final int vaid=0x7f080044;
        public static final int validate_content=0x7f0800c7;
        public static final int validate_info=0x7f0800c9;
        public static final int validate_personnel=0x7f0800c5;
        public static final int validate_time=0x7f0800c8;
        public static final int validate_type=0x7f0800c6;
        public static final int valinfo=0x7f0800c4;
        public static final int valresults=0x7f08009c;
        public static final int version=0x7f080025;
        public static final int viewfinder_view=0x7f080039;
        public static final int visit_people=0x7f08009d;
        public static final int visit_results=0x7f0800a0;
        public static final int visit_time=0x7f08009e;
        public static final int visit_type=0x7f08009f;
        public static final int webview=0x7f08000d;
        public static final int worklist=0x7f080043;
        public static final int year=0x7f08008a;
        public static final int yibaoming=0x7f080015;
        public static final int zongheshenpi=0x7f0800a3;
    }
    public static final class color {
        public static final int bg_color=0x7f070000;
        public static final int black_overlay=0x7f070001;
        public static final int contents_text=0x7f070002;
        public static final int darker_gray=0x7f070003;
        public static final int encode_view=0x7f070004;
        public static final int grgray=0x7f070005;
        public static final int header=0x7f070006;
        public static final int help_button_view=0x7f070007;
        public static final int help_view=0x7f070008;
        public static final int itemcolor=0x7f070009;
        public static final int possible_result_points=0x7f07000a;
        public static final int result_image_border=0x7f07000b;
        public static final int result_minor_text=0x7f07000c;
        public static final int result_points=0x7f07000d;
        public static final int result_text=0x7f07000e;
        public static final int result_view=0x7f07000f;
        public static final int sbc_header_text=0x7f070010;
        public static final int sbc_header_view=0x7f070011;
        public static final int sbc_layout_view=0x7f070012;
        public static final int sbc_list_item=0x7f070013;
        public static final int sbc_page_number_text=0x7f070014;
        public static final int sbc_snippet_text=0x7f070015;
        public static final int share_text=0x7f070016;
        public static final int share_view=0x7f070017;
        public static final int status_text=0x7f070018;
        public static final int status_view=0x7f070019;
        public static final int transparent=0x7f07001a;
        public static final int transparent_background=0x7f07001b;
        public static final int viewfinder_frame=0x7f07001c;
        public static final int viewfinder_laser=0x7f07001d;
        public static final int viewfinder_mask=0x7f07001e;
        public static final int white=0x7f07001f;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class layout {
        public static final int activitiesinfo=0x7f030000;
        public static final int activitieslist=0x7f030001;
        public static final int activitieslist_item=0x7f030002;
        public static final int activity_login=0x7f030003;
        public static final int addowner=0x7f030004;
        public static final int apply=0x7f030005;
        public static final int capture=0x7f030006;
        public static final int dialog=0x7f030007;
        public static final int fragment_1=0x7f030008;
        public static final int fragment_2=0x7f030009;
        public static final int fragment_tab1=0x7f03000a;
        public static final int fragment_tab2=0x7f03000b;
        public static final int main=0x7f03000c;
        public static final int materialslist=0x7f03000d;
        public static final int materialslist_item=0x7f03000e;
        public static final int materialsorder=0x7f03000f;
        public static final int materialsreleasedetail=0x7f030010;
        public static final int moredata=0x7f030011;
        public static final int myworklist=0x7f030012;
        public static final int noticeinfo=0x7f030013;
        public static final int noticelist=0x7f030014;
        public static final int noticelist_item=0x7f030015;
        public static final int officessuppliesreleasedetail=0x7f030016;
        public static final int officesuppliceslist_item=0x7f030017;
        public static final int officesupplieslist=0x7f030018;
        public static final int osorder=0x7f030019;
        public static final int patrolmenu=0x7f03001a;
        public static final int patrolstatisticslist=0x7f03001b;
        public static final int patrolstatisticslist_item=0x7f03001c;
        public static final int perquerylist=0x7f03001d;
        public static final int pic_detail=0x7f03001e;
        public static final int prodetail=0x7f03001f;
        public static final int progress=0x7f030020;
        public static final int prorjlist=0x7f030021;
        public static final int prorjlist_item=0x7f030022;
        public static final int pull_to_refresh_expandable_list=0x7f030023;
        public static final int pull_to_refresh_grid=0x7f030024;
        public static final int pull_to_refresh_header=0x7f030025;
        public static final int pull_to_refresh_list=0x7f030026;
        public static final int pull_to_refresh_scrollview=0x7f030027;
        public static final int pull_to_refresh_webview=0x7f030028;
        public static final int qr=0x7f030029;
        public static final int querydetail=0x7f03002a;
        public static final int querymyrs=0x7f03002b;
        public static final int querymyrs_item=0x7f03002c;
        public static final int queryrjlist=0x7f03002d;
        public static final int rijiandan=0x7f03002e;
        public static final int rjadd=0x7f03002f;
        public static final int rsdetail=0x7f030030;
        public static final int rsmenu=0x7f030031;
        public static final int rulesinfo=0x7f030032;
        public static final int ruleslist=0x7f030033;
        public static final int splash=0x7f030034;
        public static final int tab_item_view=0x7f030035;
        public static final int time_layout=0x7f030036;
        public static final int tousudetail=0x7f030037;
        public static final int tousudetailquery=0x7f030038;
        public static final int tousulist=0x7f030039;
        public static final int tousumenu=0x7f03003a;
        public static final int tousuquerylist=0x7f03003b;
        public static final int vacation=0x7f03003c;
        public static final int vacationdetail=0x7f03003d;
        public static final int vacationdetail1=0x7f03003e;
        public static final int vacationdetail2=0x7f03003f;
        public static final int vacationdetail3=0x7f030040;
        public static final int vacationlist=0x7f030041;
        public static final int vacationlist1=0x7f030042;
        public static final int vacationlist2=0x7f030043;
        public static final int vacationlist_item=0x7f030044;
        public static final int vacationlist_item1=0x7f030045;
        public static final int valdetail=0x7f030046;
        public static final int valrjlist=0x7f030047;
        public static final int valrjlist_item=0x7f030048;
        public static final int valworkinfo=0x7f030049;
        public static final int valworklist=0x7f03004a;
        public static final int workinfo=0x7f03004b;
        public static final int worklist=0x7f03004c;
        public static final int worklist_item=0x7f03004d;
        public static final int worklistquery=0x7f03004e;
        public static final int worksmenu=0x7f03004f;
        public static final int xuehanggui=0x7f030050;
    }
    public static final class menu {
        public static final int menu_pic_detail=0x7f0a0000;
        public static final int menu_rjadd=0x7f0a0001;
    }
    public static final class raw {
        public static final int beep=0x7f040000;
        public static final int realm_properties=0x7f040001;
    }
    public static final class styleable {
        /** Attributes that can be used with a ButtonBarContainerTheme.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_buttonBarButtonStyle cn.drarefen.LivableTownCPS:buttonBarButtonStyle}</code></td><td></td></tr>
           <tr><td><code>{@link #ButtonBarContainerTheme_buttonBarStyle cn.drarefen.LivableTownCPS:buttonBarStyle}</code></td><td></td></tr>
           </table>
           @see #ButtonBarContainerTheme_buttonBarButtonStyle
           @see #ButtonBarContainerTheme_buttonBarStyle
         */
        public static final int[] ButtonBarContainerTheme = {
            0x7f010000, 0x7f010001
        };
        public static final int ButtonBarContainerTheme_buttonBarButtonStyle = 1;
        public static final int ButtonBarContainerTheme_buttonBarStyle = 0;
        /** Attributes that can be used with a PullToRefresh.
           <p>Includes the following attributes:</p>
           <table>
           <colgroup align="left" />
           <colgroup align="left" />
           <tr><th>Attribute</th><th>Description</th></tr>
           <tr><td><code>{@link #PullToRefresh_adapterViewBackground cn.drarefen.LivableTownCPS:adapterViewBackground}</code></td><td></td></tr>
           <tr><td><code>{@link #PullToRefresh_headerBackground cn.drarefen.LivableTownCPS:headerBackground}</code></td><td></td></tr>
           <tr><td><code>{@link #PullToRefresh_headerTextColor cn.drarefen.LivableTownCPS:headerTextColor}</code></td><td></td></tr>
           <tr><td><code>{@link #PullToRefresh_mode1 cn.drarefen.LivableTownCPS:mode1}</code></td><td></td></tr>
           </table>
           @see #PullToRefresh_adapterViewBackground
           @see #PullToRefresh_headerBackground
           @see #PullToRefresh_headerTextColor
           @see #PullToRefresh_mode1
         */
        public static final int[] PullToRefresh = {
            0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005
        };
        public static final int PullToRefresh_adapterViewBackground = 0;
        public static final int PullToRefresh_headerBackground = 1;
        public static final int PullToRefresh_headerTextColor = 2;
        public static final int PullToRefresh_mode1 = 3;
    }
}
