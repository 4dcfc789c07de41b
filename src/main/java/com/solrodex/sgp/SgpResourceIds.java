/*
 * Gathers the app's generated R resource ids into four nested holders by kind: layouts, views
 * (menu items included), strings and the menu. Each constant copies the R field of the same name
 * when its holder class is initialized, so its value is always the same int as that R field.
 * Renaming or removing a resource makes the matching line here fail to compile. None of these
 * classes can be instantiated.
 */
package com.solrodex.sgp;

/**
 * Resource ids by the names the code uses: each field is the R id of the same name.
 * Menu item ids sit in ViewIds.
 */
public final class SgpResourceIds {
    /**
     * The private constructor stops instances from being made; the class only groups the nested
     * holders.
     */
    private SgpResourceIds() {}

    /**
     * Layout resource ids, the kind Activity.setContentView and LayoutInflater.inflate take.
     */
    public static final class LayoutIds {
        private LayoutIds() {}
        public static final int sgp_history_activity_layout = R.layout.sgp_history_activity_layout;
        public static final int sgp_history_listview_layout = R.layout.sgp_history_listview_layout;
        public static final int sgp_movie_activity_layout = R.layout.sgp_movie_activity_layout;
        public static final int sgp_oauth_activity_layout = R.layout.sgp_oauth_activity_layout;
        public static final int sgp_oauth_listview_layout = R.layout.sgp_oauth_listview_layout;
        public static final int sgp_pfsender_dialog_layout = R.layout.sgp_pfsender_dialog_layout;
        public static final int sgp_push_receive = R.layout.sgp_push_receive;
        public static final int sgp_splash_activity_layout = R.layout.sgp_splash_activity_layout;
        public static final int sgp_titlebar_layout = R.layout.sgp_titlebar_layout;
        public static final int sgp_version_dialog_layout = R.layout.sgp_version_dialog_layout;
    }

    /**
     * Ids of views inside the layouts, as findViewById takes them, plus the options menu's item
     * ids, which Android also keeps under R.id. The tests reach several of these, such as
     * SgpVideoView, through R.id directly and get the same values.
     */
    public static final class ViewIds {
        private ViewIds() {}
        /**
         * This name starts with a capital letter; the constant keeps the resource name exactly as
         * it is.
         */
        public static final int SgpVideoView = R.id.SgpVideoView;
        public static final int sgpHistoryButtonCancel = R.id.sgpHistoryButtonCancel;
        public static final int sgpHistoryDate = R.id.sgpHistoryDate;
        public static final int sgpHistoryItemName = R.id.sgpHistoryItemName;
        public static final int sgpHistoryListBase = R.id.sgpHistoryListBase;
        public static final int sgpHistoryListLayout = R.id.sgpHistoryListLayout;
        public static final int sgpHistoryListView = R.id.sgpHistoryListView;
        public static final int sgpHistoryOrderId = R.id.sgpHistoryOrderId;
        public static final int sgpHistoryProgress = R.id.sgpHistoryProgress;
        public static final int sgpHistoryTitle = R.id.sgpHistoryTitle;
        public static final int sgpHistoryUser = R.id.sgpHistoryUser;
        /**
         * Menu item ids live under R.id like view ids, which is why they sit here and not in
         * MenuIds.
         */
        public static final int sgpMenuItemAbout = R.id.sgpMenuItemAbout;
        public static final int sgpMenuItemExit = R.id.sgpMenuItemExit;
        public static final int sgpMenuItemFB = R.id.sgpMenuItemFB;
        public static final int sgpMenuItemHistory = R.id.sgpMenuItemHistory;
        public static final int sgpMenuItemPush = R.id.sgpMenuItemPush;
        public static final int sgpMenuItemToTop = R.id.sgpMenuItemToTop;
        public static final int sgpOauthBtn = R.id.sgpOauthBtn;
        public static final int sgpOauthButtonCancel = R.id.sgpOauthButtonCancel;
        public static final int sgpOauthItem = R.id.sgpOauthItem;
        public static final int sgpOauthListBase = R.id.sgpOauthListBase;
        public static final int sgpOauthListView = R.id.sgpOauthListView;
        public static final int sgpOauthProgress = R.id.sgpOauthProgress;
        public static final int sgpOauthTitle = R.id.sgpOauthTitle;
        public static final int sgpPfSenderList = R.id.sgpPfSenderList;
        public static final int sgpProgress = R.id.sgpProgress;
        public static final int sgpPushImg = R.id.sgpPushImg;
        public static final int sgpPushReceiveBase = R.id.sgpPushReceiveBase;
        public static final int sgpSplashLogo = R.id.sgpSplashLogo;
        public static final int sgpTitlebarIcon = R.id.sgpTitlebarIcon;
        public static final int sgpTitlebarTitle = R.id.sgpTitlebarTitle;
        public static final int sgpVersionBuild = R.id.sgpVersionBuild;
        public static final int sgpVersionCopyButton = R.id.sgpVersionCopyButton;
        public static final int sgpVersionInvitBase = R.id.sgpVersionInvitBase;
        public static final int sgpVersionInvite = R.id.sgpVersionInvite;
        public static final int sgpVersionLabelInvite = R.id.sgpVersionLabelInvite;
        public static final int sgpVersionLabelLinked = R.id.sgpVersionLabelLinked;
        public static final int sgpVersionLinked = R.id.sgpVersionLinked;
        public static final int sgpWebviewNavigationbarF = R.id.sgpWebviewNavigationbarF;
        public static final int sgpWebviewProgress = R.id.sgpWebviewProgress;
    }

    /**
     * String resource ids, as Context.getString takes them. Each field name matches its resource
     * name exactly, spelling included.
     */
    public static final class StringIds {
        private StringIds() {}
        /**
         * The default push channel id and name come from string resources, not from literals in
         * code.
         */
        public static final int DEFAULT_PUSH_CHANNEL_ID = R.string.DEFAULT_PUSH_CHANNEL_ID;
        public static final int DEFAULT_PUSH_CHANNEL_NAME = R.string.DEFAULT_PUSH_CHANNEL_NAME;
        public static final int SGP_CAPTION_INIT = R.string.SGP_CAPTION_INIT;
        public static final int SGP_CAPTION_RERTY = R.string.SGP_CAPTION_RERTY;
        public static final int SGP_CAPTION_UNREFLECTED = R.string.SGP_CAPTION_UNREFLECTED;
        public static final int SGP_MSG_CHOOSE_GOOGLEID = R.string.SGP_MSG_CHOOSE_GOOGLEID;
        public static final int SGP_MSG_CONFIRM_EXIT = R.string.SGP_MSG_CONFIRM_EXIT;
        public static final int SGP_MSG_CONFIRM_INIT = R.string.SGP_MSG_CONFIRM_INIT;
        public static final int SGP_MSG_ERR_ACCOUNT_UNKNOWN = R.string.SGP_MSG_ERR_ACCOUNT_UNKNOWN;
        public static final int SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT = R.string.SGP_MSG_ERR_ACCOUNT_UPPER_LIMIT;
        public static final int SGP_MSG_ERR_BILLING_UNAVAILABLE = R.string.SGP_MSG_ERR_BILLING_UNAVAILABLE;
        public static final int SGP_MSG_ERR_EXTERNAL_STORAGE = R.string.SGP_MSG_ERR_EXTERNAL_STORAGE;
        public static final int SGP_MSG_ERR_GOOGLEID = R.string.SGP_MSG_ERR_GOOGLEID;
        public static final int SGP_MSG_ERR_INVALID_INVITATION_CODE = R.string.SGP_MSG_ERR_INVALID_INVITATION_CODE;
        /**
         * Every holder lists its fields in alphabetical order, so a missing or duplicated id is
         * easy to spot.
         */
        public static final int SGP_MSG_ERR_NETWORK = R.string.SGP_MSG_ERR_NETWORK;
        public static final int SGP_MSG_ERR_NOT_REGISTER_GOOGLEID = R.string.SGP_MSG_ERR_NOT_REGISTER_GOOGLEID;
        public static final int SGP_MSG_ERR_NO_ITEM = R.string.SGP_MSG_ERR_NO_ITEM;
        public static final int SGP_MSG_ERR_NO_RETURN_GOOGLE = R.string.SGP_MSG_ERR_NO_RETURN_GOOGLE;
        public static final int SGP_MSG_ERR_OTHER = R.string.SGP_MSG_ERR_OTHER;
        public static final int SGP_MSG_INFO_COPIED_CLIPBOARD = R.string.SGP_MSG_INFO_COPIED_CLIPBOARD;
        public static final int SGP_MSG_INFO_HISTORY_MORE = R.string.SGP_MSG_INFO_HISTORY_MORE;
        public static final int SGP_MSG_INFO_NOT_SEND_RECEIPT = R.string.SGP_MSG_INFO_NOT_SEND_RECEIPT;
        public static final int SGP_MSG_INFO_REFLECT = R.string.SGP_MSG_INFO_REFLECT;
        public static final int SGP_TITLE_BILLING = R.string.SGP_TITLE_BILLING;
        public static final int SGP_TITLE_HISTORY = R.string.SGP_TITLE_HISTORY;
        public static final int SGP_TITLE_OAUTH = R.string.SGP_TITLE_OAUTH;
    }

    /**
     * The menu resource itself, as MenuInflater.inflate takes it. Its item ids are in ViewIds.
     */
    public static final class MenuIds {
        private MenuIds() {}
        public static final int sgp_menu_layout = R.menu.sgp_menu_layout;
    }
}
