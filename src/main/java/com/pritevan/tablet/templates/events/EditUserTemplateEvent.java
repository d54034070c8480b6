package com.pritevan.tablet.templates.events;

import com.pritevan.tablet.templates.data.Template;

/**
 * Asks for the edit dialog of a template.
 */
public class EditUserTemplateEvent {
	private Template template;

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}
}
