/*
 * Holds a template list and a first visible list position, both written through setters and stored
 * as given, the list by reference.
 */
package com.pritevan.tablet.templates.ui;

import java.util.List;

public class TemplateSettingsState {
    private List retainedTemplateList;
    private int retainedFirstVisiblePosition;
    
    public void setRetainedTemplateList(final List templateList) {
        retainedTemplateList = templateList;
    }

    public void setRetainedFirstVisiblePosition(final int firstVisiblePosition) {
        retainedFirstVisiblePosition = firstVisiblePosition;
    }
}
