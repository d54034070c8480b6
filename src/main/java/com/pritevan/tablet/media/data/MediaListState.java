/*
 * Holds the state of a media list so it can be restored: the retained list, a fetch iteration
 * count, the first visible position and three flags. Each field has only a plain getter and setter
 * with no checks. Until set, the list is null, the numbers are 0 and the flags are false. Nothing
 * here keeps the values consistent with each other.
 */
package com.pritevan.tablet.media.data;

import java.util.List;

public class MediaListState
{
	/**
	 * Raw List: the element type is not fixed here, so readers must cast each item.
	 */
	private List retainedMediaList;
	
	private int retainedFetchIteration;
	/**
	 * Not checked against the list, so a restored position may lie past the list's end.
	 */
	private int retainedFirstVisiblePosition;
	private boolean retainedShowHelpMessage;
	private boolean retainedHasSyncMedia;
	private boolean retainedHasMoreItems;
		
	public List getRetainedMediaList()
	{
		return retainedMediaList;
	}
	
	public void setRetainedMediaList(List retainedMediaList)
	{
		this.retainedMediaList = retainedMediaList;
	}
	
	public int getRetainedFetchIteration()
	{
		return retainedFetchIteration;
	}
	
	public void setRetainedFetchIteration(int retainedFetchIteration)
	{
		this.retainedFetchIteration = retainedFetchIteration;
	}
	
	public int getRetainedFirstVisiblePosition()
	{
		return retainedFirstVisiblePosition;
	}
	
	public void setRetainedFirstVisiblePosition(int retainedFirstVisiblePosition)
	{
		this.retainedFirstVisiblePosition = retainedFirstVisiblePosition;
	}
	
	public boolean isRetainedShowHelpMessage()
	{
		return retainedShowHelpMessage;
	}
	
	public void setRetainedShowHelpMessage(boolean retainedShowHelpMessage)
	{
		this.retainedShowHelpMessage = retainedShowHelpMessage;
	}
	
	public boolean isRetainedHasSyncMedia()
	{
		return retainedHasSyncMedia;
	}

	public void setRetainedHasSyncMedia(boolean retainedHasSyncMedia)
	{
		this.retainedHasSyncMedia = retainedHasSyncMedia;
	}
	
	public boolean isRetainedHasMoreItems()
	{
		return retainedHasMoreItems;
	}

	public void setRetainedHasMoreItems(boolean retainedHasMoreItems)
	{
		this.retainedHasMoreItems = retainedHasMoreItems;
	}
	
}
