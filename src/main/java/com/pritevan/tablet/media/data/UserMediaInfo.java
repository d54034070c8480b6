/*
 * Mutable holder for one user's media figures: unseen count, total size, photo and video counts,
 * quota size and an over-quota flag. Values are stored as given with no checks. Until set, they
 * are zero, false or an empty email.
 */
package com.pritevan.tablet.media.data;

public class UserMediaInfo
{
	private String email = "";
	private int unseenMediaCount = 0;
	/**
	 * A double, so fractional sizes are kept; this class does not fix the unit.
	 */
	private double totalMediaSize = 0;
	private int mediaCountPhotos = 0;
	private int mediaCountVideos = 0;
	private boolean overQuota = false;
	private double quotaSize = 0;
	
	public void setEmail(String email)
	{
		this.email = email;
	}

	public int getUnseenMediaCount()
	{
		return unseenMediaCount;
	}
	
	public void setUnseenMediaCount(int unseenMediaCount)
	{
		this.unseenMediaCount = unseenMediaCount;
	}

	public double getTotalMediaSize()
	{
		return totalMediaSize;
	}

	public void setTotalMediaSize(double totalMediaSize)
	{
		this.totalMediaSize = totalMediaSize;
	}

	public int getMediaCountPhotos()
	{
		return mediaCountPhotos;
	}
	
	public void setMediaCountPhotos(int mediaCountPhotos)
	{
		this.mediaCountPhotos = mediaCountPhotos;
	}

	public int getMediaCountVideos()
	{
		return mediaCountVideos;
	}

	public void setMediaCountVideos(int mediaCountVideos)
	{
		this.mediaCountVideos = mediaCountVideos;
	}

	public void setOverQuota(boolean overQuota)
	{
		this.overQuota = overQuota;
	}

	public double getQuotaSize()
	{
		return quotaSize;
	}

	public void setQuotaSize(double quotaSize)
	{
		this.quotaSize = quotaSize;
	}
	
}
