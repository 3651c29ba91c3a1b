package ru.galrevex.poinvent;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int purple_200 = 2131034736;
        public static int purple_500 = 2131034737;
        public static int purple_700 = 2131034738;
        public static int teal_200 = 2131034751;
        public static int teal_700 = 2131034752;
        public static int white = 2131034755;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;
    }

    public static final class id {
        private id() {}

        public static int btnBrak = 2131230818;
        public static int btnFromOstt = 2131230819;
        public static int btnIsbn = 2131230820;
        public static int btnKPachFM = 2131230821;
        public static int btnKPachFP = 2131230822;
        public static int btnKRossFM = 2131230823;
        public static int btnKRossFP = 2131230824;
        public static int btnListDtt = 2131230825;
        public static int btnListPnt = 2131230826;
        public static int btnListTov = 2131230827;
        public static int btnListTtn = 2131230828;
        public static int btnLoadPbs = 2131230829;
        public static int btnNext = 2131230830;
        public static int btnPbg = 2131230831;
        public static int btnPbt = 2131230832;
        public static int btnPnIsbn = 2131230833;
        public static int btnPnKPachFM = 2131230834;
        public static int btnPnKPachFP = 2131230835;
        public static int btnPnKRossFM = 2131230836;
        public static int btnPnKRossFP = 2131230837;
        public static int btnPnListTov = 2131230838;
        public static int btnPnNext = 2131230839;
        public static int btnPnPrev = 2131230840;
        public static int btnPnSave = 2131230841;
        public static int btnPrev = 2131230842;
        public static int btnPst = 2131230843;
        public static int btnPstIsbn = 2131230844;
        public static int btnSave = 2131230845;
        public static int cbTov = 2131230851;
        public static int cbTtn = 2131230852;
        public static int etIsbn = 2131230927;
        public static int etKPachF = 2131230928;
        public static int etKRossF = 2131230929;
        public static int etKolup = 2131230930;
        public static int etPnIsbn = 2131230931;
        public static int etPnKPachF = 2131230932;
        public static int etPnKRossF = 2131230933;
        public static int etPnKolup = 2131230934;
        public static int etPstIsbn = 2131230935;
        public static int etPstKPachf = 2131230936;
        public static int etPstKRossf = 2131230937;
        public static int etPstKolup = 2131230938;
        public static int etSearch = 2131230939;
        public static int id_dts = 2131230976;
        public static int id_dtsk = 2131230977;
        public static int id_dtt = 2131230978;
        public static int id_pbt = 2131230979;
        public static int id_pnt = 2131230980;
        public static int id_tov = 2131230981;
        public static int lvListDtt = 2131231006;
        public static int lvListPbt = 2131231007;
        public static int lvListPnt = 2131231008;
        public static int lvLttn = 2131231009;
        public static int lvLttng = 2131231010;
        public static int lvPstTov = 2131231011;
        public static int lvTtnTov = 2131231012;
        public static int lvTtnvTov = 2131231013;
        public static int pbDtt = 2131231107;
        public static int pbInfTov = 2131231108;
        public static int pbPbsTov = 2131231109;
        public static int pbPbt = 2131231110;
        public static int pbPnsTov = 2131231111;
        public static int pbPnt = 2131231112;
        public static int pbPst = 2131231113;
        public static int spAddr = 2131231184;
        public static int spdt = 2131231186;
        public static int spdtt = 2131231187;
        public static int spfio = 2131231189;
        public static int sprn = 2131231195;
        public static int spttn = 2131231196;
        public static int textView = 2131231234;
        public static int textView10 = 2131231235;
        public static int textView12 = 2131231236;
        public static int textView13 = 2131231237;
        public static int textView14 = 2131231238;
        public static int textView15 = 2131231239;
        public static int textView16 = 2131231240;
        public static int textView17 = 2131231241;
        public static int textView2 = 2131231242;
        public static int textView28 = 2131231243;
        public static int textView29 = 2131231244;
        public static int textView3 = 2131231245;
        public static int textView30 = 2131231246;
        public static int textView31 = 2131231247;
        public static int textView4 = 2131231248;
        public static int textView5 = 2131231249;
        public static int textView6 = 2131231250;
        public static int textView7 = 2131231251;
        public static int textView8 = 2131231252;
        public static int tv0 = 2131231278;
        public static int tv1 = 2131231279;
        public static int tv2 = 2131231280;
        public static int tv29 = 2131231281;
        public static int tv3 = 2131231282;
        public static int tv30 = 2131231283;
        public static int tv4 = 2131231284;
        public static int tv5 = 2131231285;
        public static int tv6 = 2131231286;
        public static int tvBrak = 2131231287;
        public static int tvCode = 2131231288;
        public static int tvDtsNttn = 2131231289;
        public static int tvDtsPol = 2131231290;
        public static int tvDtsStoim = 2131231291;
        public static int tvDttPost = 2131231292;
        public static int tvDttStoim = 2131231293;
        public static int tvIP = 2131231294;
        public static int tvIV = 2131231295;
        public static int tvInf = 2131231296;
        public static int tvKPach = 2131231297;
        public static int tvKPachN = 2131231298;
        public static int tvKPachP = 2131231299;
        public static int tvKRoss = 2131231300;
        public static int tvKRossN = 2131231301;
        public static int tvKRossP = 2131231302;
        public static int tvKol = 2131231303;
        public static int tvKolF = 2131231304;
        public static int tvKolN = 2131231305;
        public static int tvKolP = 2131231306;
        public static int tvNn = 2131231307;
        public static int tvPbtPost = 2131231308;
        public static int tvPn10 = 2131231309;
        public static int tvPn12 = 2131231310;
        public static int tvPn13 = 2131231311;
        public static int tvPn14 = 2131231312;
        public static int tvPn15 = 2131231313;
        public static int tvPn16 = 2131231314;
        public static int tvPn17 = 2131231315;
        public static int tvPn28 = 2131231316;
        public static int tvPn6 = 2131231317;
        public static int tvPnInf = 2131231318;
        public static int tvPnKPach = 2131231319;
        public static int tvPnKPachN = 2131231320;
        public static int tvPnKPachP = 2131231321;
        public static int tvPnKRoss = 2131231322;
        public static int tvPnKRossN = 2131231323;
        public static int tvPnKRossP = 2131231324;
        public static int tvPnKodtov = 2131231325;
        public static int tvPnKol = 2131231326;
        public static int tvPnKolF = 2131231327;
        public static int tvPnKolN = 2131231328;
        public static int tvPnKolP = 2131231329;
        public static int tvPnNn = 2131231330;
        public static int tvPntPost = 2131231331;
        public static int tvPntStoim = 2131231332;
        public static int tvPst2 = 2131231333;
        public static int tvPstAkol = 2131231334;
        public static int tvPstAkolt = 2131231335;
        public static int tvPstDt = 2131231336;
        public static int tvPstGrup = 2131231337;
        public static int tvPstInf = 2131231338;
        public static int tvPstKodtov = 2131231339;
        public static int tvPstKolf = 2131231340;
        public static int tvPstKolfa = 2131231341;
        public static int tvPstKols = 2131231342;
        public static int tvPstKolt = 2131231343;
        public static int tvPstRem = 2131231344;
        public static int tvTop = 2131231345;
        public static int tvTov = 2131231346;
        public static int tvTtn = 2131231347;
        public static int tvfrom = 2131231348;
    }

    public static final class layout {
        private layout() {}

        public static int activity_inf_tov = 2131427356;
        public static int activity_list_dtt = 2131427357;
        public static int activity_list_pbt = 2131427358;
        public static int activity_list_pnt = 2131427359;
        public static int activity_lttn = 2131427360;
        public static int activity_lttng = 2131427361;
        public static int activity_lttnt = 2131427362;
        public static int activity_main = 2131427363;
        public static int activity_pbg = 2131427364;
        public static int activity_pbg_tov_lttn = 2131427365;
        public static int activity_pbs_tov = 2131427366;
        public static int activity_pbz = 2131427367;
        public static int activity_pns_tov = 2131427368;
        public static int activity_pst = 2131427369;
        public static int activity_pst_tov = 2131427370;
        public static int activity_ttn = 2131427371;
        public static int activity_ttng = 2131427372;
        public static int activity_ttnv = 2131427373;
        public static int item_pbg_tov_lttn = 2131427390;
        public static int list_item_dtt = 2131427391;
        public static int list_item_pbg = 2131427392;
        public static int list_item_pbt = 2131427393;
        public static int list_item_pbz = 2131427394;
        public static int list_item_pnt = 2131427395;
        public static int list_item_tov = 2131427396;
        public static int list_item_tovg = 2131427397;
        public static int list_item_tovv = 2131427398;
        public static int list_item_ttn = 2131427399;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int Theme_PoInvent = 2131755618;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
    }
}
