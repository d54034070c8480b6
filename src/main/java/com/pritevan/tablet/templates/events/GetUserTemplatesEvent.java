/*
 * Carries the outcome of GetAllUserTemplatesAsyncTask to event-bus subscribers: the parsed
 * template list or an error message, plus the list position and update flag the task was created
 * with.
 */
package com.pritevan.tablet.templates.events;

import java.util.List;

public class GetUserTemplatesEvent {

	private String errorString;
	private List templateList;
	/**
	 * Passed through unchanged from the task's constructor, not derived from the server reply.
	 */
	private int firstVisiblePosition;
	private boolean updateTemplatesOnly;

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public List getTemplateList() {
		return templateList;
	}

	public void setTemplateList(List templateList) {
		this.templateList = templateList;
	}

	public void setUpdateTemplatesOnly(boolean updateTemplatesOnly) {
		this.updateTemplatesOnly = updateTemplatesOnly;
	}

	public int getFirstVisiblePosition() {
		return firstVisiblePosition;
	}

	public void setFirstVisiblePosition(int firstVisiblePosition) {
		this.firstVisiblePosition = firstVisiblePosition;
	}
}
