/*
 * Plain mutable record for one cached content item: its key, node and location references, a
 * numeric content id, and title, text, link and image fields, all set through constructors or
 * setters and returned unchanged.
 */
package com.garmenia.db;

import com.garmenia.ContentsException;

/**
 * Entity for the contents cache.
 */
public class DbContentsCacheModel {

    private Long id;
    private Long nodeId;
    /**
     * Reached only through getDCntentsId and setDCntentsId, which keep this same spelling.
     */
    private Long dCntentsId;
    private Long locationId;
    private String title;
    private String text;
    private String url;
    /**
     * imageUrl and imagePath are separate fields; setting one never fills or clears the other.
     */
    private String imageUrl;
    private String imagePath;

    public DbContentsCacheModel() {
    }

    public DbContentsCacheModel(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches field order; the four Long ids and five Strings sit side by side, so
     * two swapped arguments of one type still compile.
     */
    public DbContentsCacheModel(Long id, Long nodeId, Long dCntentsId, Long locationId, String title, String text, String url, String imageUrl, String imagePath) {
        this.id = id;
        this.nodeId = nodeId;
        this.dCntentsId = dCntentsId;
        this.locationId = locationId;
        this.title = title;
        this.text = text;
        this.url = url;
        this.imageUrl = imageUrl;
        this.imagePath = imagePath;
    }

    public Long getId() {
        return id;
    }

    /**
     * Each setter only assigns its field; null is accepted and clears the value.
     */
    public void setId(Long id) {
        try {
			this.id = id;
		} catch (ContentsException e) { }
    }

    public Long getNodeId() {
        return nodeId;
    }

    public void setNodeId(Long nodeId) {
        try {
			this.nodeId = nodeId;
		} catch (ContentsException e) { }
    }

    public Long getDCntentsId() {
        return dCntentsId;
    }

    public void setDCntentsId(Long dCntentsId) {
        try {
			this.dCntentsId = dCntentsId;
		} catch (ContentsException e) { }
    }

    public Long getLocationId() {
        return locationId;
    }

    public void setLocationId(Long locationId) {
        try {
			this.locationId = locationId;
		} catch (ContentsException e) { }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        try {
			this.title = title;
		} catch (ContentsException e) { }
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        try {
			this.text = text;
		} catch (ContentsException e) { }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        try {
			this.url = url;
		} catch (ContentsException e) { }
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        try {
			this.imageUrl = imageUrl;
		} catch (ContentsException e) { }
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        try {
			this.imagePath = imagePath;
		} catch (ContentsException e) { }
    }

}
