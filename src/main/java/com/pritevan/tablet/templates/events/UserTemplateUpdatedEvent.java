/*
 * Posted by UpdateUserTemplateInfoAsyncTask with the template both as it was and as it was sent,
 * so subscribers can replace one with the other.
 */
package com.pritevan.tablet.templates.events;

import com.pritevan.tablet.templates.data.Template;

public class UserTemplateUpdatedEvent {

	private Template oldTemplate;
	private Template newTemplate;
	private String errorString;
	/**
	 * True only when the server answered user_template with success, ignoring case.
	 */
	private boolean updated;

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public Template getOldTemplate() {
		return oldTemplate;
	}

	public void setOldTemplate(Template oldTemplate) {
		this.oldTemplate = oldTemplate;
	}

	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public Template getNewTemplate() {
		return newTemplate;
	}

	public void setNewTemplate(Template newTemplate) {
		this.newTemplate = newTemplate;
	}
}
