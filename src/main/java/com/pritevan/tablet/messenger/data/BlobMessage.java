package com.pritevan.tablet.messenger.data;

/**
 * Text and sender of the message that carried a media blob.
 */
public class BlobMessage {
	private String text;
	private String from;
	private int inboxOutbox;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setInboxOutbox(int inboxOutbox) {
		this.inboxOutbox = inboxOutbox;
	}
}
