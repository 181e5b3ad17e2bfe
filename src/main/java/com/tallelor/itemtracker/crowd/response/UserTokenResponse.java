/*
 * Pairs the HTTP status code held by BaseResponse with a user token string, and turns the status
 * into named outcomes. 400 means an unexisting user, 401 a wrong password and 403 an unverified
 * user.
 */
package com.tallelor.itemtracker.crowd.response;

import java.net.HttpURLConnection;

public class UserTokenResponse extends BaseResponse {

	/**
	 * The token is stored as given, even when the status code is a failure.
	 */
	public UserTokenResponse(int responseCode, String userToken) {
		super(responseCode);
		this.userToken = userToken;
	}

	private String userToken;

	public boolean isUnexistingUser() {
		return getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST;
	}

	public boolean isWrongPassword() {
		return getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED;
	}

	public boolean isNotVerified() {
		return getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN;
	}

	/**
	 * Any code other than 200, 400, 401 and 403 counts as unknown. For example, 500 or 404 gives
	 * true, while 200 and the three mapped codes give false. The four predicates never overlap,
	 * and a 200 response satisfies none of them.
	 */
	public boolean isUnknownFailure() {
		int responseCode = getResponseCode();
		return responseCode != HttpURLConnection.HTTP_OK &&
				responseCode != HttpURLConnection.HTTP_FORBIDDEN &&
				responseCode != HttpURLConnection.HTTP_BAD_REQUEST &&
				responseCode != HttpURLConnection.HTTP_UNAUTHORIZED;
	}
	
	public String getUserToken() {
		return userToken;
	}
}
