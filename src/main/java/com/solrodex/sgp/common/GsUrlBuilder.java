/*
 * Builds server URLs by joining a cached GS_URL base with a path string resource and, for post
 * endpoints, a fixed suffix. The four post endpoints share the GS_POST_PATH prefix, and the
 * payment URL is a separate cached resource.
 */
package com.solrodex.sgp.common;

/*
 * GS系のURLを司る、ヘルパクラス。
 */
public class GsUrlBuilder {
	private static final String logTag = GsUrlBuilder.class.getSimpleName();
	private AppResources config = null;
	private String gsUrl;
	private String paymentUrl;
	
	public GsUrlBuilder(AppResources config) {
		this.config = config;
	}

	public String getGsUrl() {
		if (gsUrl == null) {
			gsUrl = config.getStringResource("GS_URL");
		}
		return gsUrl;
	}

	public String getTopUrl() {
		// Parts are joined with no separator, so the resources must carry their own slashes.
		return getGsUrl() + config.getStringResource("GS_TOP_PATH");
	}
	
	private String getPostUrl() {
		return getGsUrl() + config.getStringResource("GS_POST_PATH");
	}

	public String getCreateUrl() {
		// Each suffix ends with '/', so the result is base + post path + for example "create/".
		return getPostUrl() + "create/";
	}

	public String getGetUrl() {
		return getPostUrl() + "get/";
	}

	public String getLinkUrl() {
		return getPostUrl() + "link/";
	}

	public String getDeviceTokenRegisterUrl() {
		return getPostUrl() + "device_token_regist/";
	}

	public String getPaymentUrl() {
		if (paymentUrl == null) {
			paymentUrl = config.getStringResource("PAYMENT_URL");
		}
		return paymentUrl;
	}
}
