/*
 * Carries a download's URL and name; SegmentedDownloader reads the name back as the expected MD5
 * of the finished file.
 */
package com.talsavia.ptsdk.download2;

public class DownloadParams {
	private static DownloadParams defaultInstance = new DownloadParams();
	private String url;
	private String name;

	public String getName() {
		return name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setName(String name) {
		this.name = name;
	}

}
