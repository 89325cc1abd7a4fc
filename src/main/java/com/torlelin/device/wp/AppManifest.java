package com.torlelin.device.wp;

/**
 * What the manifest of a .xap or .appx package says about the application.
 */
public class AppManifest {
	/**
	 * All three fields stay null until set; nothing in this class reads or checks a manifest.
	 */
	private String title;
	private String productId;
	private String version;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
