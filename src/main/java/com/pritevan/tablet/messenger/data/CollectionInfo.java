package com.pritevan.tablet.messenger.data;

/**
 * A shared media collection from /collections; shareId makes its public link.
 */
public class CollectionInfo {
	private String id;
	private String email;
	private String shareId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getShareId() {
		return shareId;
	}

	public void setShareId(String shareId) {
		this.shareId = shareId;
	}
}
