/*
 * Helpers that REST handlers share for auth tokens. They read a header only on selected paths,
 * keep a process-wide map from token to status, and resolve the base URL from settings.
 */
package org.elasticsearch.cav.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.rest.RestRequest;

public class NfRestUtil {

	public static final String AUTH_TOKEN = "Auth-Token";
	public static final String AUTH_TOKEN_VALID = "valid";
	public static final String AUTH_TOKEN_INVALID = "invalid";
	public static final String AUTH_TOKEN_STATUS = "auth-token-status";
	public static final String CONNECTION_ERROR = "connection-error";
	public static final String AGENT_IP = "Agent-Hostname";
	public static final String DEFAULT_BASE_URL = "/netforest";
	public static final String BLANK_BASE_URL = "";

	/**
	 * Maps each token to its status. Entries stay until removeAuthTokenDetail is called. The map is
	 * synchronized, as requests on several server threads use it at once.
	 */
	private static Map<String, String> authTokenMap = Collections.synchronizedMap(new HashMap<String, String>());

	public static String retrieveHeaderFromRequest(RestRequest request, String headerKey, String baseUrl) {
		// Returns the header only when the path is "/", equals baseUrl ignoring case, or contains
		// _search or _bulk. For example, "/idx/_bulk" yields the header, while "/idx/_doc" yields
		// null as if it were absent.
		if(request.rawPath().equalsIgnoreCase("/") || request.rawPath().equalsIgnoreCase(baseUrl) || request.rawPath().contains("_search") || request.rawPath().contains("_bulk")){
			return request.header(headerKey);
		}else{
			return  null;
		}
	}

	public static void addAuthTokenAndStatus(String token, String status) {
		// Putting a token that is already present replaces its previous status.
		authTokenMap.put(token, status);
	}
	
	public static String getAuthTokenStatus(String token) {
		return authTokenMap.get(token);
	}
	
	public static void removeAuthTokenDetail(String token){
		authTokenMap.remove(token);
	}
	
	public static String applyBaseUrl(Settings settings){
		String baseUrl  = settings.get("nfdb.base.url");
		// Null or empty falls back to DEFAULT_BASE_URL.
		if(baseUrl == null || baseUrl.equals("")){
			baseUrl = DEFAULT_BASE_URL;
		}
		// Runs after the fallback, so baseUrl is never null here. A value of "/" or " / " becomes
		// the blank base URL.
		if(baseUrl.trim().equals("/")){
			baseUrl = BLANK_BASE_URL;
		}
		
		return baseUrl;
	}
}
