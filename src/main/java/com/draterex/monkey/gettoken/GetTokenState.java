/*
 * Carries a status code with a string payload; status takes one of the constants 1 to 7, split
 * into get outcomes (1–4) and upload outcomes (5–7).
 */
package com.draterex.monkey.gettoken;

public class GetTokenState {
    public int status;
    public String data;

    public static final int GET_SUCCESS = 1;
    public static final int GET_CANCEL  = 2;
    public static final int GET_FAIL    = 3;
    public static final int GET_JSON    = 4;
    public static final int UPLOAD_SUCCESS = 5;
    public static final int UPLOAD_CANCEL  = 6;
    public static final int UPLOAD_FAIL    = 7;

}
