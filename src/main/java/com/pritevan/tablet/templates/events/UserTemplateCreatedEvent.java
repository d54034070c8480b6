/*
 * Posted by CreateUserTemplateAsyncTask with the template parsed from the server reply, or with a
 * null template and an error message when creation fails.
 */
package com.pritevan.tablet.templates.events;

import com.pritevan.tablet.templates.data.Template;

public class UserTemplateCreatedEvent {

	private String errorString;
	private Template template;

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}
}
