package es.caltelix.edi.model.dto;

import java.io.Serializable;

/**
 * Answer of the JWT refresh call: the new access token and, optionally, a new refresh token.
 */
public class AccessRefreshTokenResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accessToken;
	private String refreshToken;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

}
