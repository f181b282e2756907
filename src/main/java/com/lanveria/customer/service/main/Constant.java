package com.lanveria.customer.service.main;

/**
 * Server addresses and flags of the customer-service chat. No address is fixed here: every URL is
 * built by setServer from the HTTP host and port given when the chat is opened (the MQTT address
 * comes with the chat's own "lanveria_im_infos" bundle).
 */
public class Constant {

    public static boolean isHttps = false;

    public static boolean isAbroad = false;

    public static String token;

    private static String securityAccessToken;

    /** Base address, e.g. "http://127.0.0.1:8080"; a returned file path ("/file/..") is appended as is. */
    public static String FILE_UPLOAD_HOST;
    public static String FILE_UPLOAD_URI;
    public static String HTTP_OBTAIN_OFFLINE_MESSAGES;
    public static String HTTP_SUBMIT_RATING_URI;
    public static String HTTP_SUBMIT_COMMENT_RATING_URI;
    public static String HTTP_SUBMIT_ADDITION_COMMENT_URI;
    public static String HTTP_SUBMIT_APPEAL_URI;
    public static String HTTP_SUBMIT_REPORT_URI;
    public static String HTTP_SUBMIT_ADVISE_URI;
    public static String HTTP_SUBMIT_APPEAL_HISTORY_URI;
    public static String HTTP_SUBMIT_REPORT_HISTORY_URI;
    public static String HTTP_SUBMIT_ADVISE_HISTORY_URI;
    public static String HTTP_NETWORK_HISTORY_MESSAGE_URI;
    public static String HTTP_SUBMIT_STATISTICAL_MESSAGE_URI;
    public static String HTTPS_AUTH_URL;
    public static String HTTP_GET_DYNAMIC_INFO_URI;
    public static String HTTP_GET_SERVICE_COMPLAIN_REPLY;

    /* keys of a robot message's JSON body and of each of its links */
    public static final String ROBOT_MESSAGE_LINKS = "links";
    public static final String ROBOT_MESSAGE_HEAD = "head";
    public static final String ROBOT_MESSAGE_FOOT = "foot";
    public static final String ROBOT_MESSAGE_LINKS_ITEM_TYPE = "type";
    public static final String ROBOT_MESSAGE_LINKS_ITEM_TEXT = "text";
    public static final String ROBOT_MESSAGE_LINKS_ITEM_VALUE = "value";

    /**
     * Points every HTTP address at host:port (https when isHttps is set).
     */
    public static void setServer(String host, String port) {
        String base = (isHttps ? "https://" : "http://") + host + ":" + port;
        FILE_UPLOAD_HOST = base;
        FILE_UPLOAD_URI = base + "/file/upload";
        HTTP_OBTAIN_OFFLINE_MESSAGES = base + "/message/offline/num";
        HTTP_SUBMIT_RATING_URI = base + "/rating";
        HTTP_SUBMIT_COMMENT_RATING_URI = base + "/advise/rating";
        HTTP_SUBMIT_ADDITION_COMMENT_URI = base + "/advise/reply";
        HTTP_SUBMIT_APPEAL_URI = base + "/appeal";
        HTTP_SUBMIT_REPORT_URI = base + "/report";
        HTTP_SUBMIT_ADVISE_URI = base + "/advise";
        HTTP_SUBMIT_APPEAL_HISTORY_URI = base + "/appeal/history";
        HTTP_SUBMIT_REPORT_HISTORY_URI = base + "/report/history";
        HTTP_SUBMIT_ADVISE_HISTORY_URI = base + "/advise/history";
        HTTP_NETWORK_HISTORY_MESSAGE_URI = base + "/message/history";
        HTTP_SUBMIT_STATISTICAL_MESSAGE_URI = base + "/statistics";
        HTTPS_AUTH_URL = base + "/auth";
        HTTP_GET_DYNAMIC_INFO_URI = base + "/dynamic";
        HTTP_GET_SERVICE_COMPLAIN_REPLY = base + "/complain/reply";
    }

    public static void setSecurityAccessToken(String accessToken) {
        securityAccessToken = accessToken;
    }
}
