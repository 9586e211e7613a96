/*
 * Holds a single refresh token string, null until setRefreshToken is called, with no other state
 * or check.
 */
package es.caltelix.edi.model.dto;

import java.io.Serializable;

/**
 * Body of the JWT refresh call.
 */
public class RefreshRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String refreshToken;

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

}
