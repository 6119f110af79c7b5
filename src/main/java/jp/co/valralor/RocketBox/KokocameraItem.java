/*
 * Serializable data for one camera spot: URLs, titles, coordinates and share flags. getFrameTitle
 * returns frameTitle when it is non-empty and falls back to title when it is null or empty.
 */
package jp.co.valralor.RocketBox;

import java.io.Serializable;

public class KokocameraItem implements Serializable {

	private static final long serialVersionUID = -1930658423596136932L;

	public int id;
	public String frameUrl;
	public String overlayUrl;
	public String title;
	public String spotTitle;
	public double latitude;
	public double longitude;
	public int subCategoryId;
	public String videoUrl;
	public boolean isTwitter = false;
	public boolean isFacebook = false;
	public boolean isWeibo = false;
	private String frameTitle;

	public String getFrameTitle() {		
		if (frameTitle != null && frameTitle.length() > 0) {
			return frameTitle;
		} else {
			return title;
		}
	}

	public void setFrameTitle(String frameTitle) {
		this.frameTitle = frameTitle;
	}

}
