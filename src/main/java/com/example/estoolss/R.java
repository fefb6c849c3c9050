package com.example.estoolss;

public final class R {
    public static final class anim {
        public static final int in_down_up=0x7f040000;
        public static final int in_lefttoright=0x7f040001;
        public static final int in_righttoleft=0x7f040002;
        public static final int in_up_down=0x7f040003;
        public static final int out_down_up=0x7f040004;
        public static final int out_lefttoright=0x7f040005;
        public static final int out_righttoleft=0x7f040006;
        public static final int out_up_down=0x7f040007;
    }
    public static final class attr {
    }
    public static final class color {
        public static final int content_bg_color=0x7f050001;
        public static final int id_color=0x7f050002;
        public static final int title_bg_color=0x7f050000;
        public static final int type_color=0x7f050003;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
        public static final int font_size=0x7f060005;
        public static final int list_space_down=0x7f060003;
        public static final int list_space_up=0x7f060002;
        public static final int sub_display_size=0x7f060004;
    }
    public static final class drawable {
        public static final int help_back1=0x7f020000;
        public static final int help_back2=0x7f020001;
        public static final int help_back3=0x7f020002;
        public static final int help_back4=0x7f020003;
        public static final int help_back5=0x7f020004;
        public static final int ic_launcher=0x7f020005;
        public static final int icon_desk=0x7f020006;
        public static final int icon_logo=0x7f020007;
        public static final int item=0x7f020008;
        public static final int logo=0x7f020009;
        public static final int menu=0x7f02000a;
        public static final int return_down=0x7f02000b;
        public static final int return_normal=0x7f02000c;
    }
    public static final class id {
        public static final int ProgressBar=0x7f0a001e;
        public static final int action_settings=0x7f0a002a;
        public static final int btnOk=0x7f0a001f;
        public static final int btnSend=0x7f0a000e;
        public static final int btnStart=0x7f0a0021;
        public static final int etFormat=0x7f0a001b;
        public static final int etLeftStep=0x7f0a0016;
        public static final int etLeftValue=0x7f0a0014;
        public static final int etNumber=0x7f0a0018;
        public static final int etPassword=0x7f0a000b;
        public static final int etPort=0x7f0a0020;
        public static final int etRightStep=0x7f0a0017;
        public static final int etRightValue=0x7f0a0015;
        public static final int etStep=0x7f0a001a;
        public static final int etValue=0x7f0a0019;
        public static final int ivBack=0x7f0a0004;
        public static final int ivMenu=0x7f0a0001;
        public static final int llGroupView=0x7f0a0029;
        public static final int lstCode=0x7f0a0002;
        public static final int lstMaster=0x7f0a0005;
        public static final int lstSub=0x7f0a0006;
        public static final int lstTerminal=0x7f0a0022;
        public static final int rbMod=0x7f0a0008;
        public static final int rbRead=0x7f0a000a;
        public static final int rbSend=0x7f0a0009;
        public static final int rgOperate=0x7f0a0007;
        public static final int spCode=0x7f0a0023;
        public static final int spMaster=0x7f0a0024;
        public static final int spSub=0x7f0a0025;
        public static final int tvCodeId=0x7f0a000c;
        public static final int tvCodeName=0x7f0a000d;
        public static final int tvMasterId=0x7f0a000f;
        public static final int tvMasterName=0x7f0a0010;
        public static final int tvMessage=0x7f0a001d;
        public static final int tvName=0x7f0a0000;
        public static final int tvPort=0x7f0a0028;
        public static final int tvSubId=0x7f0a0011;
        public static final int tvSubName=0x7f0a0012;
        public static final int tvSubValue=0x7f0a0013;
        public static final int tvTerAddress=0x7f0a0026;
        public static final int tvTerIp=0x7f0a0027;
        public static final int tvTitle=0x7f0a001c;
        public static final int viewFlipper=0x7f0a0003;
    }
    public static final class layout {
        public static final int activity_code=0x7f030000;
        public static final int activity_help=0x7f030001;
        public static final int activity_master=0x7f030002;
        public static final int activity_sub=0x7f030003;
        public static final int connect_layout=0x7f030004;
        public static final int list_item_code=0x7f030005;
        public static final int list_item_master=0x7f030006;
        public static final int list_item_sub=0x7f030007;
        public static final int mod_link=0x7f030008;
        public static final int mod_number=0x7f030009;
        public static final int mod_password=0x7f03000a;
        public static final int mod_string=0x7f03000b;
        public static final int press_btn_back=0x7f03000c;
        public static final int progress_horizontal=0x7f03000d;
        public static final int progress_small=0x7f03000e;
        public static final int send_activity=0x7f03000f;
        public static final int terminal_list_item=0x7f030010;
        public static final int toast_custom=0x7f030011;
    }
    public static final class menu {
        public static final int main=0x7f090000;
    }
    public static final class string {
        public static final int action_settings=0x7f070002;
        public static final int app_name=0x7f070001;
        public static final int app_name_1=0x7f070000;
        public static final int hello_world=0x7f070003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int DlgTheme=0x7f080002;
        public static final int FullHeightDialog=0x7f080003;
        public static final int MyDialog=0x7f080004;
    }
}
