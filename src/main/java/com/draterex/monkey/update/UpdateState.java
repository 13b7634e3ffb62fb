/*
 * Carries the version-check outcome: status holds one of the GET_ codes, and the other fields hold
 * values parsed from the server response.
 */
package com.draterex.monkey.update;

public class UpdateState {
	public static final int GET_SUCCESS = 1;
	public static final int GET_CANCEL  = 2;  
	public static final int GET_FAIL    = 3;
	public static final int GET_JSON    = 4;
	
	public int status;
	
	public int app_version;
	public String app_version_show;
	public String errmsg;
	public int has_new_version;
	public String download_url;
	
}
