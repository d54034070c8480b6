/*
 * Pairs a draft with an add flag; the list fragment marks its id for deletion when true and
 * unmarks it otherwise.
 */
package com.pritevan.tablet.drafts.ui;

import com.pritevan.tablet.drafts.data.Draft;

class DraftDeleteCheckboxCheckedEvent {
	private boolean add;
	private Draft draft;
	public boolean isAdd() {
		return add;
	}
	public void setAdd(boolean add) {
		this.add = add;
	}
	public Draft getDraft() {
		return draft;
	}
	public void setDraft(Draft draft) {
		this.draft = draft;
	}

	
}
