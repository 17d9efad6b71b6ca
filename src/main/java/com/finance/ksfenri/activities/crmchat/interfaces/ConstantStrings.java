/*
 * Holds the fixed strings used by the chat feature: user-facing messages, response status codes,
 * request parameter names, server addresses and a text encoding name. All fields are static final
 * String literals, so they are compile-time constants that callers read without creating an
 * instance.
 */
package com.finance.ksfenri.activities.crmchat.interfaces;

public class ConstantStrings {

    public final static String SUCCESS_FEEDBACK = "Successfully feedback";
    public final static String FAIL_FEEDBACK = "Feedback faild";

    /**
     * Status codes are String values rather than numbers, so any comparison against them must use
     * string equality.
     */
    public static final String RESPONSE_STATUS_SUCCESS = "1";
    public static final String RESPONSE_STATUS_FAIL = "0";
    public final static String TOAST_USER_NOT_ACTIVATE = "User is currently not available. Please raise ticket.";

    public static final String PARAMS_STATUS = "status";

    public final static String BLANK_STRING = "";

    public static final String PROGRESS_LOGIN = "Logging in...";
    public static final String PROGRESS_LOADING = "Loading...";

    /**
     * FILE_URL below is a path under the same host as this base address, so a change of host must
     * be made in both.
     */
    public final static String BASE_URL = "https://helpdesk.example/";
    public final static String AUTHENTICATION_KEY = "YOUR_AUTHENTICATION_KEY";
    /**
     * Parameter name that goes with the AUTHENTICATION_KEY value; the name and the value are kept
     * as separate constants.
     */
    public static final String PARAM_AUTHENTICATION_KEY = "authentication_key";

    /**
     * Each parameter value is the lower-case form of its field name after PARAM_, for example
     * PARAM_CUSTOMER_EMAIL is customer_email.
     */
    public static final String PARAM_MESSAGE = "message";
    public static final String PARAM_SUBJECT = "subject";
    public static final String PARAM_CUSTOMER_EMAIL = "customer_email";
    public static final String PARAM_CUSTOMER_PHONE_NO = "customer_phone_no";
    public static final String PARAM_CUSTOMER_ID = "customer_id";
    public static final String PARAM_THREAD_ID = "thread_id";
    public static final String PARAM_SERVICE_RATING = "service_rating";
    public static final String PARAM_ADDITIONAL_RATING = "additional_rating";

    /**
     * These follow the same naming rule as the parameter group above.
     */
    public static final String PARAM_MOBILE_NUMBER = "mobile_number";
    public static final String PARAM_COUNTRY_CODE = "country_code";
    public static final String PARAM_CLIENT_ID = "client_id";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_FIRST_NAME = "first_name";
    public static final String PARAM_QUERY = "query";
    public static final String PARAM_AGENT_ID = "agent_id";
    public static final String PARAM_AGENT_CHAT_NAME = "agent_chat_name";


    public static final String SUCCESS_LOGIN = "Logged in successfully.";
    public static final String JSON_EXCEPTION_ERROR = "Unable to connect to server. Please try after sometime";
    public static final String RETRY_TAG = "Retry";
    /**
     * RESPONSE_ONLINE_AGENT and RESPONSE_API_NOT_ACTIVE share the value "1", and
     * RESPONSE_OFFLINE_AGENT equals RESPONSE_STATUS_FAIL, so which constant applies depends on
     * which response field is being read.
     */
    public static final String RESPONSE_ONLINE_AGENT = "1";
    public static final String RESPONSE_OFFLINE_AGENT = "0";
    public static final String RESPONSE_API_EXIST = "2";
    public static final String RESPONSE_API_NOT_ACTIVE = "1";
    /**
     * The 2MB limit here is message text only; nothing in this class enforces a size.
     */
    public static final String IMAGE_SIZE_LIMIT_TOAST = "File size cannot be more than 2MB.";

    /**
     * Charset name in the form that Java encoding APIs such as URLEncoder.encode accept.
     */
    public static final String UTF = "UTF-8";

    public static final String GRANT_PERMISSION_MESSAGE = "You need to grant access to " ;
    public static final String PERMISSION_EXTERNAL_STORAGE = "External storage";
    public static final String FILE_URL = "https://helpdesk.example/uploads/chat_documents/";
}
