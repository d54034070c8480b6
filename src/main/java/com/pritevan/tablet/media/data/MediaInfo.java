package com.pritevan.tablet.media.data;

/**
 * A media record from the server (/media media_info).
 */
public class MediaInfo {
	private String id;
	private String email;
	private String deviceMediaId;
	private String blobKey;
	private int type;
	private String displayName;
	private String title;
	private int size;
	private String mimeType;
	private String deviceSourceType;
	private String deviceId;
	private String collectionId;
	private String thumbnailString;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDeviceMediaId() {
		return deviceMediaId;
	}

	public void setDeviceMediaId(String deviceMediaId) {
		this.deviceMediaId = deviceMediaId;
	}

	public String getBlobKey() {
		return blobKey;
	}

	public void setBlobKey(String blobKey) {
		this.blobKey = blobKey;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getDeviceSourceType() {
		return deviceSourceType;
	}

	public void setDeviceSourceType(String deviceSourceType) {
		this.deviceSourceType = deviceSourceType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public String getThumbnailString() {
		return thumbnailString;
	}

	public void setThumbnailString(String thumbnailString) {
		this.thumbnailString = thumbnailString;
	}
}
