/*
 * Posted by DeleteUserTemplateAsyncTask after a delete request; it names the template the task was
 * asked to delete, even when the request failed.
 */
package com.pritevan.tablet.templates.events;

import com.pritevan.tablet.templates.data.Template;

public class UserTemplateDeletedEvent {

	private String errorString;
	/**
	 * Count read from num_deleted; stays 0 when the request or parsing fails.
	 */
	private int numberDeleted;
	private Template deletedTemplate;

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public int getNumberDeleted() {
		return numberDeleted;
	}

	public void setNumberDeleted(int numberDeleted) {
		this.numberDeleted = numberDeleted;
	}

	public Template getDeletedTemplate() {
		return deletedTemplate;
	}

	public void setDeletedTemplate(Template deletedTemplate) {
		this.deletedTemplate = deletedTemplate;
	}
}
