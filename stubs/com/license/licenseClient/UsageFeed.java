package com.license.licenseClient;

import java.util.Map;

/**
 * Stand-in for the client of the licence server, which cannot be had here. A stand-in for a licence
 * server always refuses: it issues no secret key, duration or stream id, and answers every feed with
 * a refusal. No key, setting or switch turns it into an acceptance.
 */
public class UsageFeed {

	/**
	 * @return an empty answer: no secret key is issued
	 */
	public String getSecretKey() {
		return "";
	}

	/**
	 * @return a refusal in the shape that the caller reads
	 */
	public String feed(String secretKey, long streamId, String serviceId, String parameterId, double consumption,
			long duration, long tsTime, Map<String, String> tags) {
		return "{\"status\":{\"status\":\"refused\"}}";
	}
}
