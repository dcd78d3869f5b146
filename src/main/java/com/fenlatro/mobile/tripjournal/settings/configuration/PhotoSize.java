package com.fenlatro.mobile.tripjournal.settings.configuration;

/**
 * The sizes photos are exported in. The label names the landscape size; width and height are those
 * of a portrait photo (the scalers swap them for landscape photos).
 */
public enum PhotoSize {
	SIZE_480("480x360", 360, 480, 40),
	SIZE_600("600x450", 450, 600, 60),
	SIZE_768("768x576", 576, 768, 100);

	private final String label;
	private final int width;
	private final int height;
	private final long exportSize;

	private PhotoSize(String label, int width, int height, long exportSize) {
		this.label = label;
		this.width = width;
		this.height = height;
		this.exportSize = exportSize;
	}

	/**
	 * The label stored by the settings screen (the photo_size array).
	 */
	public String getLabel() {
		return label;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The estimated size of one exported photo, in KB.
	 */
	public long exportSize() {
		return exportSize;
	}
}
