/*
 * Event holding a single Template, set through its setter and read back by subscribers.
 */
package com.pritevan.tablet.templates.events;

import com.pritevan.tablet.templates.data.Template;

public class UserSignatureOptionsClickEvent {

	private Template signature;

	public Template getSignature() {
		return signature;
	}

	public void setSignature(Template signature) {
		this.signature = signature;
	}
}
