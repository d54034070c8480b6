package com.pritevan.tablet.templates.events;

import com.pritevan.tablet.templates.data.Template;

/**
 * Asks for a template to be deleted, after confirmation.
 */
public class DeleteUserTemplateEvent {
	private Template template;

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}
}
