/*
 * Describes one photo or video item: its file, server blob, dates, collection and in-memory
 * bitmaps. getJSONString writes the item's fields out as a JSON object string. Bitmaps and the
 * Context are transient, so they are null after Java deserialization, and getMediaTypeString
 * fetches the application context again when needed. Dates are formatted in UTC with a fixed
 * US-locale pattern. Several getters are private because only getJSONString reads those fields.
 */
package com.pritevan.tablet.media.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.messenger.data.CollectionInfo;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MediaObject implements Serializable
{
	/**
	 * Fixed so that serialized forms stay readable after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;
	private String id = "";
	
	private File file = null;
	private String mimeType = "";
	
	private String filePath = "";	
	/**
	 * Transient because Bitmap is not Serializable, so it is dropped when the object is
	 * serialized.
	 */
	private transient Bitmap bitmap = null;
	
	private String fileName = "";
	/**
	 * Null until set; escapeJson writes a null value as the quoted text null.
	 */
	private String blobId = null;
		
	private long fileSize = 0;
	
	private String email = "";
	
	private String deviceMediaId = "";
	
	//sync time stamp
	private Date serverTimestamp = null;
	
	/**
	 * -1 until set, so it matches neither the image nor the video constant.
	 */
	private int type = -1;
	private Date dateAdded = null;
	private Date dateModified = null;
	
	private String title = "";
	private String deviceSourceType = null;
	
	private String collectionId;
	
	private String deviceId = "";
	
	private String thumbnailString;
	private transient Bitmap thumbnail;
	
	/**
	 * Taken from the app singleton when the object is built. It is transient, so it is null after
	 * deserialization, because field initializers do not run then.
	 */
	private transient Context context = MyApp.getInstance().getApplicationContext();
	private String mediaTypeString = "";
	/**
	 * 0 means no origin; isFromMms counts any other value except the sync origin.
	 */
	private int mediaOrigin = 0;
	
	private CollectionInfo collectionInfo = null;
	/**
	 * Serialized with the object and shared by all three dates in getJSONString.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy h:mm:ss a", Locale.US);
	
	private Uri mediaObjectUri;
	
	/**
	 * Switches the formatter to UTC so formatted dates do not depend on the device's time zone.
	 */
	public MediaObject()
	{
		//UTC is the same as GMT
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));	
	}
	
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public File getFile()
	{
		return file;
	}
	
	public void setFile(File file)
	{
		this.file = file;
	}
	
	public boolean hasAttachment()
	{
		// True only while a decoded bitmap is held in memory, not when only a file or blob id is
		// set.
		return (bitmap != null);
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}
	
	public void setBitmap(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}
	
	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public String getFilePath()
	{
		return filePath;
	}
	
	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}
	
	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getBlobId()
	{
		return blobId;
	}

	public void setBlobId(String blobId)
	{
		this.blobId = blobId;
	}
	
	public Uri getMediaObjectUri()
	{
		return mediaObjectUri;
	}

	public void setMediaObjectUri(Uri mediaObjectUri)
	{
		this.mediaObjectUri = mediaObjectUri;
	}
	
	public long getFileSize()
	{
		return fileSize;
	}

	public void setFileSize(long fileSize)
	{
		this.fileSize = fileSize;
	}
	
	private String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}
	
	public String getDeviceMediaId()
	{
		return deviceMediaId;
	}

	public void setDeviceMediaId(String deviceMediaId)
	{
		this.deviceMediaId = deviceMediaId;
	}
		
	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	private String getDeviceSourceType()
	{
		return deviceSourceType;
	}
	
	public void setDeviceSourceType(String deviceSourceType)
	{
		this.deviceSourceType = deviceSourceType;
	}	
	
	private String getDeviceId()
	{
		return deviceId;
	}

	public void setDeviceId(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	private Date getServerTimestamp()
	{
		return serverTimestamp;
	}

	public void setServerTimestamp(Date serverTimestamp)
	{
		this.serverTimestamp = serverTimestamp;
	}

	private Date getDateAdded()
	{
		return dateAdded;
	}

	public void setDateAdded(Date dateAdded)
	{
		this.dateAdded = dateAdded;
	}
	
	private Date getDateModified()
	{
		return dateModified;
	}

	public void setDateModified(Date dateModified)
	{
		this.dateModified = dateModified;
	}
	
	public String getCollectionId()
	{
		return collectionId;
	}

	public void setCollectionId(String collectionId)
	{
		this.collectionId = collectionId;
	}

	public CollectionInfo getCollectionInfo()
	{
		return collectionInfo;
	}

	public void setCollectionInfo(CollectionInfo collectionInfo)
	{
		this.collectionInfo = collectionInfo;
	}

	public boolean isImageMimeType()
	{
		return (getType() == ApplicationConstants.MEDIA_TYPE_IMAGE);
	}
	
	public boolean isVideoMimeType()
	{
		return (getType() == ApplicationConstants.MEDIA_TYPE_VIDEO);
	}

	public String getMediaTypeString()
	{
		// Resolved once and then cached; null or blank means not yet resolved. Any type other than
		// video gets the photo label, including the unset -1.
		if (mediaTypeString == null || mediaTypeString.trim().length() == 0)
		{
			// Null after deserialization, since the field is transient.
			if (context == null)
			{
				context = MyApp.getInstance().getApplicationContext();
			}
			mediaTypeString = context.getString(isVideoMimeType() ? R.string.mediaVideo : R.string.mediaPhoto);
		}
		
		return mediaTypeString;
	}

	public String getThumbnailString()
	{
		return thumbnailString;
	}

	public void setThumbnailString(String thumbnailString)
	{
		this.thumbnailString = thumbnailString;
	}

	public Bitmap getThumbnail()
	{
		return thumbnail;
	}
	
	public void setThumbnail(Bitmap thumbnail)
	{
		this.thumbnail = thumbnail;
	}
	
	private int getMediaOrigin()
	{
		return mediaOrigin;
	}
	
	public void setMediaOrigin(int mediaOrigin)
	{
		this.mediaOrigin = mediaOrigin;
	}
	
	public boolean isFromPhotosVideosSync()
	{
		return (getMediaOrigin() == ApplicationConstants.MEDIA_ORIGIN_PHOTOS_VIDEOS_SYNC);
	}
	
	public boolean isFromMms()
	{
		// For example, origin 0 gives false, the sync origin gives false, and any other value
		// gives true.
		return (getMediaOrigin() != 0 && !isFromPhotosVideosSync());
	}
	
	//escapes quotes and backslashes so a value can't break out of its JSON string
	private static String escapeJson(String value)
	{
		// String.valueOf turns null into the text null, so a null field is written as the string
		// "null", not as JSON null. Backslashes are doubled before quotes are escaped; in the
		// other order, the backslash added before each quote would itself be doubled.
		return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public String getJSONString()
	{
		// A missing date is written as an empty string; its key is still present.
		String serverTimestampStr = "";
		if (getServerTimestamp() != null)
		{
			serverTimestampStr = dateFormatter.format(getServerTimestamp());
		}
		
		String dateAddedStr = "";
		if (getDateAdded() != null)
		{
			dateAddedStr = dateFormatter.format(getDateAdded());
		}
		
		String dateModifiedStr = "";
		if (getDateModified() != null)
		{
			dateModifiedStr = dateFormatter.format(getDateModified());
		}
		
		StringBuilder jsonString = new StringBuilder();
	
		// Each append closes the previous value's quote before writing the next key; for example,
		// id a1 and email b give {"id":"a1","email":"b",...
		jsonString.append("{\"id\":\"").append(escapeJson(getId()));
		jsonString.append("\",\"email\":\"").append(escapeJson(getEmail()));
		jsonString.append("\",\"device_media_id\":\"").append(escapeJson(getDeviceMediaId()));
		// Dates skip escapeJson because the US-locale pattern output holds no quotes or
		// backslashes.
		jsonString.append("\",\"ts_server\":\"").append(serverTimestampStr);
		
		jsonString.append("\",\"blob_key\":\"").append(escapeJson(getBlobId()));
		
		// thumbnail_str is a nested object with a single value key. The closing brace here ends
		// it, so the next key starts with a comma instead of a quote.
		jsonString.append("\",\"thumbnail_str\":{\"value\":\"").append(escapeJson(getThumbnailString())).append("\"}");
		
		// type and size are written as bare numbers; for example, type 1 and size 2048 give
		// "type":1 and "size":2048.
		jsonString.append(",\"type\":").append(getType());
		jsonString.append(",\"date_added\":\"").append(dateAddedStr);
		jsonString.append("\",\"date_modified\":\"").append(dateModifiedStr);
		jsonString.append("\",\"display_name\":\"").append(escapeJson(getFileName()));
		jsonString.append("\",\"title\":\"").append(escapeJson(getTitle()));
		jsonString.append("\",\"size\":").append(getFileSize());
		jsonString.append(",\"mime_type\":\"").append(escapeJson(getMimeType()));
		jsonString.append("\",\"device_source_type\":\"").append(escapeJson(getDeviceSourceType()));
		jsonString.append("\",\"device_id\":\"").append(escapeJson(getDeviceId()));
		jsonString.append("\"}");
		
		return jsonString.toString();
	}
	
}
