package com.mivelio.qianmi;

/**
 * Site settings. The site address is the system property "qianmi.site"; setWebUrl overrides it
 * for the running process (the debug site switch on the login screen).
 */
public class Configs {

    private static final String DEFAULT_SITE = "http://localhost:8080";
    private static String sWebUrl;

    private static String getSetting() {
        return System.getProperty("qianmi.site", DEFAULT_SITE);
    }

    public static String getWebUrl() {
        return sWebUrl != null ? sWebUrl : getSetting();
    }

    public static void setWebUrl(String url) {
        sWebUrl = url;
    }

    public static String getInterfaceUrl() {
        return getWebUrl() + "/api";
    }

    /**
     * Sites offered by the site switch. The first entry is the configured setting.
     */
    public enum SiteUrl {
        Setting(null),
        Local(DEFAULT_SITE);

        private final String url;

        SiteUrl(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return url != null ? url : getSetting();
        }
    }

    /**
     * Web pages, served under getWebUrl() + "/h5/". Invest and Agreement end with a userId query,
     * because their callers append the user id to the url.
     */
    public enum HtmlUrls {
        AboutUs("关于我们", "AboutUs.html"),
        Agreement("借款协议", "Agreement.html?userId="),
        BlackMenu("黑名单", "BlackMenu.html"),
        Invest("邀请好友", "Invest.html?userId="),
        QChat("在线客服", "QChat.html"),
        Question("常见问题", "Question.html"),
        XxForgot("找回学信网密码", "XxForgot.html"),
        XxGet("获取学信网账号", "XxGet.html"),
        XxReg("注册学信网账号", "XxReg.html"),
        YysForgot("找回服务密码", "YysForgot.html");

        private final String title;
        private final String page;
        private String url;

        HtmlUrls(String title, String page) {
            this.title = title;
            this.page = page;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url != null ? url : getWebUrl() + "/h5/" + page;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
