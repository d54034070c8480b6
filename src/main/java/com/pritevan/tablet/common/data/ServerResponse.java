package com.pritevan.tablet.common.data;

/**
 * Result of one server call: the response body, a response code (0 when the call went through,
 * else one of the ApplicationConstants.SERVER_RESPONSE_* codes) and an error text.
 */
public class ServerResponse {

	private int responseCode;
	private String jsonString;
	private String errorString;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getJsonString() {
		return jsonString;
	}

	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}
}
