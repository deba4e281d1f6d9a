package jp.valdefen.syateki;

public final class R {

    public static final class anim {
        public static final int purchaseactivity_close_enter = 2130968576;
        public static final int purchaseactivity_close_exit = 2130968577;
        public static final int purchaseactivity_open_enter = 2130968578;
        public static final int purchaseactivity_open_exit = 2130968579;
    }

    public static final class array {
        public static final int OptionsMenuLabels = 2131099648;
    }

    public static final class attr {
    }

    public static final class drawable {
        public static final int ad = 2130837504;
        public static final int app_icon = 2130837505;
        public static final int back = 2130837506;
        public static final int coin100 = 2130837507;
        public static final int coin1000 = 2130837508;
        public static final int coin300 = 2130837509;
        public static final int coin500 = 2130837510;
        public static final int icon = 2130837511;
        public static final int shop_bg = 2130837512;
        public static final int shop_coin_11 = 2130837513;
        public static final int shop_coin_28 = 2130837514;
        public static final int shop_coin_5 = 2130837515;
        public static final int shop_coin_60 = 2130837516;
        public static final int shop_remove_ads = 2130837517;
        public static final int shop_special_gun = 2130837518;
        public static final int shop_title = 2130837519;
    }

    public static final class id {
        public static final int BaseLayout = 2131230720;
        public static final int UnityLayout = 2131230721;
        public static final int adView = 2131230723;
        public static final int button_ad = 2131230732;
        public static final int button_back = 2131230726;
        public static final int button_coin11 = 2131230728;
        public static final int button_coin28 = 2131230729;
        public static final int button_coin5 = 2131230727;
        public static final int button_coin60 = 2131230730;
        public static final int button_special_bazooka = 2131230731;
        public static final int linearLayout1 = 2131230725;
        public static final int navigationbar = 2131230724;
        public static final int notification_row = 2131230733;
        public static final int purchased_item_name = 2131230737;
        public static final int purchased_order_id = 2131230734;
        public static final int purchased_state = 2131230735;
        public static final int purchased_time = 2131230736;
        public static final int text_purchase_status = 2131230722;
    }

    public static final class layout {
        public static final int main = 2130903040;
        public static final int purchase = 2130903041;
        public static final int purchased_history = 2130903042;
        public static final int purchased_history_row = 2130903043;
    }

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int dialog_button_cancel = 2131034124;
        public static final int dialog_button_ok = 2131034123;
        public static final int dialog_button_review = 2131034132;
        public static final int dialog_button_terms_conditions_check_contract = 2131034121;
        public static final int dialog_button_terms_conditions_continue = 2131034122;
        public static final int dialog_message_review = 2131034133;
        public static final int dialog_message_terms_conditions = 2131034120;
        public static final int dialog_message_unsupport_billing = 2131034126;
        public static final int dialog_title_review = 2131034131;
        public static final int dialog_title_terms_conditions = 2131034119;
        public static final int dialog_title_warning = 2131034125;
        public static final int item_name_11_coins = 2131034115;
        public static final int item_name_28_coins = 2131034116;
        public static final int item_name_5_coins = 2131034114;
        public static final int item_name_60_coins = 2131034117;
        public static final int item_name_ads_remover = 2131034113;
        public static final int item_name_special_bazooka = 2131034118;
        public static final int menu_purchased_history = 2131034130;
        public static final int menu_quit_app = 2131034129;
        public static final int text_message_purchase_status = 2131034128;
        public static final int url_terms = 2131034127;
    }

    public static final class style {
        public static final int Animation_PurchaseActivity = 2131165184;
        public static final int ThemeSlideIn = 2131165185;
    }
}
