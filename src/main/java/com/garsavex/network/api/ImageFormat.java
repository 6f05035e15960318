/*
 * Lists the image sizes the API serves. Each constant holds the URL suffix appended to a media id,
 * the expected width and height in pixels, and an estimated JPEG size derived from them. TEMPORARY
 * carries a .tmp suffix and zero dimensions, so its estimate is 0.
 */
package com.garsavex.network.api;

public enum ImageFormat {
	F52x52("/52x52", 52, 52),
	F86x86("/86x86", 86, 86),
	F100x100("/100x100", 100, 100),
	F300x200("/300x200", 300, 200),
	F891x1584("/891x1584", 891, 1584),
	F400_300("/400-300", 400, 300),
	F20("/20", 20, 20),
	F40("/40", 40, 40),
	F60("/60", 60, 60),
	F80("/80", 80, 80),
	F180("/180", 180, 180),
	F240("/240", 240, 240),
	F320("/320", 320, 320),
	F600x400("/600x400", 600, 400),
	F600("/600", 600, 600),
	F120("/120", 120, 120),
	F460("/460", 460, 460),
	F640("/640", 640, 640),
	TEMPORARY(".tmp", 0, 0),

	;

	private String urlPart;
	private int expectedWidth;
	private int expectedHeight;
	private long jpegImageAverageSizeBytes;

	private ImageFormat(String urlPart, int expectedWidth, int expectedHeight) {
		this.urlPart = urlPart;
		this.expectedWidth = expectedWidth;
		this.expectedHeight = expectedHeight;

		// Approximate file size of a jpeg image of the given width and height,
		// assuming a color depth of 3 (RGB) and a compression factor of ~0.75.
		jpegImageAverageSizeBytes = (int) (expectedWidth * expectedHeight * 3 * 0.75) / 8;
	}

	public String getUrlPart() {
		return urlPart;
	}

	public int getExpectedWidth() {
		return expectedWidth;
	}

	public int getExpectedHeight() {
		return expectedHeight;
	}

	/**
	 * For F52x52 the estimate is 52*52*3*0.75 = 6084, cast to int and then divided by 8 with
	 * integer division, giving 760.
	 */
	public long getJpegImageAverageSizeBytes() {
		return jpegImageAverageSizeBytes;
	}
}
