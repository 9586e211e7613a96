package es.caltelix.edi.model.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * Body of the notifier calls: the callback URL, the session cookie and the parameters to forward.
 */
public class NotificadorDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;
	private String cookie;
	private Map<String, String> params;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCookie() {
		return cookie;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

}
