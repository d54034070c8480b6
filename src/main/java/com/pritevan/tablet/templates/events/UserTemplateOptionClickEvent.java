package com.pritevan.tablet.templates.events;

import com.pritevan.tablet.templates.data.Template;

/**
 * Posted when a template is picked in the selector.
 */
public class UserTemplateOptionClickEvent {
	private Template template;

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}
}
