/*
 * Carries a login outcome: a status from the constants 1 to 6, a map of user data, a string
 * payload and an error message.
 */
package com.draterex.monkey.login;

import java.util.Map;

public class LoginState {
    public int status;
    public Map<String, String> wxUserData;
    public String data;
    public String errMsg;

    public static final int WX_GET_UNIONID = 1;
    public static final int WX_GET_UNIONID_CANCEL = 2;
    public static final int WX_GET_UNIONID_FAIL = 3;
    public static final int LOGIN_SUCCESS = 4;
    public static final int LOGIN_CANCEL  = 5;
    public static final int LOGIN_FAIL    = 6;

}
