/*
 * Turns images into Bitmaps. It decodes base64 strings, saves bitmaps to the system gallery, and
 * fetches media and MMS images in two sizes through a shared bitmap cache. Each public getter
 * picks an ImageCallable by image type and size. That callable supplies both the cache key and the
 * fetch, which runs on the application executor while the caller waits for its result. Non-null
 * results are stored in BitmapCache under that key, so a later call that produces the same key
 * returns the cached bitmap without fetching. The message and media helpers are taken once, when
 * the single instance is built.
 */
package com.pritevan.tablet.common.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Display;
import android.view.WindowManager;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.cache.BitmapCache;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.concurrent.ApplicationExecutorService;
import com.pritevan.tablet.media.helpers.MediaHelper;
import com.pritevan.tablet.messenger.helpers.MessageHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class ImageHelper
{
	private static String TAG="ImageHelper";
	private static ImageHelper instance;
	private MessageHelper messageHelper;
	private MediaHelper mediaHelper;
	
	private ImageHelper ()
	{
		messageHelper = MessageHelper.getInstance();
		mediaHelper = MediaHelper.getInstance();
	}
	
	/**
	 * Builds the instance on first use, which also takes both helper singletons used by the fetch
	 * callables.
	 */
	public static ImageHelper getInstance()
	{
		if (instance==null)
			instance = new ImageHelper();
		
		return instance;
	}
	
	/**
	 * Returns null when the input is null, is not valid base64, is not a decodable image, or
	 * decoding runs out of memory. Errors are logged, not thrown, and decodeByteArray itself
	 * returns null for bytes it cannot decode.
	 */
	public Bitmap convertBase64StringToBitmap (String base64EncodedImage)
	{
		Bitmap bitmap = null; 
		
		try
		{
			/* if there is padding after the first character, drop anything that follows the last '=' */
			if (base64EncodedImage.indexOf("=") > 0)
			{
				// Example: "xx==yy" becomes "xx==" before decoding.
				base64EncodedImage = base64EncodedImage.substring(0, base64EncodedImage.lastIndexOf("=") + 1);
			}
			
			// Flag 0 is Base64.DEFAULT.
			final byte[] bytes = Base64.decode(base64EncodedImage, 0);
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "-convertBase64StringToBitmap - error converting string " + base64EncodedImage, ex);
		}
		catch (OutOfMemoryError oom)
		{
			Log.e(TAG, "-convertBase64StringToBitmap - out of memor error");
		}
		
		return bitmap;
	}
	
	/**
	 * insertImage returns the new item's URL string, or null when the insert fails; a null or
	 * blank URL gives false.
	 */
	public Boolean saveImageToLocalGallery (ContentResolver cr, Bitmap bitmap, String imageTitle, String imageDesc)
	{
		String url;
		
		url = MediaStore.Images.Media.insertImage(cr, bitmap, imageTitle , imageDesc);
		
		return url != null && url.trim().length() > 0;
	}
	
	/**
	 * A fetch task that also names the cache slot for its result, so getImage can check the cache
	 * before submitting the task.
	 */
	private interface ImageCallable extends Callable<Bitmap>
	{
		 public String getCacheKey();
	}
	
	public static enum IMAGE_TYPES
	{
		MEDIA, MMS;
	}
	
	public static enum SIZE
	{
		LARGE, SMALL;
	}
	
	private class GetSmallMMSImageCallable implements ImageCallable
	{
		private String messageID;
		
		public GetSmallMMSImageCallable(String messageID)
		{
			this.messageID = messageID;
		}
		
		@Override
		public Bitmap call()
		{
			// The thumbnail bound comes from a dimension resource converted to pixels, and is used
			// for both width and height.
			int maxSize = MyApp.getInstance().getResources().getDimensionPixelSize(R.dimen.mms_thumbnail_size);
			return messageHelper.getMessageImage(this.messageID, maxSize, maxSize);
		}
		
		@Override
		public String getCacheKey()
		{
			// Example: message "42" gives "small-42".
			return "small-" + this.messageID;
		}
	}
	
	private class GetLargeMMSImageCallable implements ImageCallable
	{
		private String messageID;
		private boolean forDownload;
		
		public GetLargeMMSImageCallable(String messageID, boolean forDownload)
		{
			this.messageID = messageID;
			this.forDownload = forDownload;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public Bitmap call()
		{
			int maxWidth = -1;
			int maxHeight = -1;
			
			if (!this.forDownload)
			{
				Display display = ((WindowManager) MyApp.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				maxWidth =  display.getWidth(); // deprecated
				maxHeight = display.getHeight(); // deprecated
			}
			
			// Shrinks the box to a square of the smaller screen side, e.g. 1280x800 becomes
			// 800x800; for a download both stay -1.
			if (maxWidth < maxHeight)
				maxHeight = maxWidth;
			else
				maxWidth = maxHeight;
			
			return messageHelper.getMessageImage(this.messageID, maxWidth,maxHeight);
		}
		
		@Override
		public String getCacheKey()
		{
			// Same "large-" key space as GetLargeMediaImageCallable; a full-size download is kept
			// under its own key, apart from the screen-sized fetch.
			return (this.forDownload ? "large-full-" : "large-")+ this.messageID;
		}
	}
	
	private Bitmap getImage(IMAGE_TYPES imageType, SIZE size, String identifierCacheKey)
	{
		// Short form with forDownload false.
		return this.getImage(imageType, size, identifierCacheKey, false);
	}
	
	/**
	 * Maps the type and size pair to its callable; forDownload only affects the LARGE callables.
	 * Since both enums are fully covered, null comes back only for a null type or size.
	 */
	private ImageCallable getImageCallable(IMAGE_TYPES imageType, SIZE size, String identifierCacheKey, boolean forDownload)
	{
		ImageCallable callable = null;
		
		if (imageType == IMAGE_TYPES.MMS)
		{
			if (size == SIZE.LARGE)
			{
				callable = new GetLargeMMSImageCallable(identifierCacheKey, forDownload);
			}
			else if (size == SIZE.SMALL)
			{
				callable = new GetSmallMMSImageCallable(identifierCacheKey);
			}
		}
		else if (imageType == IMAGE_TYPES.MEDIA)
		{
			if (size == SIZE.LARGE)
			{
				callable = new GetLargeMediaImageCallable(identifierCacheKey, forDownload);
			}
			else if (size == SIZE.SMALL)
			{
				callable = new GetSmallMediaImageCallable(identifierCacheKey);
			}
		}
		
		return callable;
	}
	
	/**
	 * Only looks in the cache and never fetches. The callable is built just to derive its key,
	 * always with forDownload false, so it cannot find a full-size download entry.
	 */
	private Bitmap getCachedImage(IMAGE_TYPES imageType, SIZE size, String identifierCacheKey)
	{
		Bitmap bitmap = null;
		
		ImageCallable callable = this.getImageCallable(imageType, size, identifierCacheKey, false);
		if (callable != null)
		{
			String cacheKey = callable.getCacheKey();
			
			// cache
			BitmapCache bitmapCache = BitmapCache.getInstance();
			bitmap = bitmapCache.getBitmapFromCache(cacheKey);
		}
		
		return bitmap;
	}
	
	/**
	 * Blocks the calling thread until the fetch finishes on the executor. Exceptions thrown by the
	 * callable arrive wrapped from future.get, are logged, and leave the result null. Null results
	 * are never cached, so the next call fetches again.
	 */
	private Bitmap getImage(IMAGE_TYPES imageType, SIZE size, String identifierCacheKey, boolean forDownload)
	{
		Bitmap bitmap = null;
		
		ImageCallable callable = this.getImageCallable(imageType, size, identifierCacheKey, forDownload);
		String cacheKey = callable.getCacheKey();
		
		// check our cache first
		BitmapCache bitmapCache = BitmapCache.getInstance();
		bitmap = bitmapCache.getBitmapFromCache(cacheKey);
		
		if (bitmap == null)
		{
			// not in the cache - fetch it
			Future<?> future = ApplicationExecutorService.submit(callable, ApplicationExecutorService.Priority.APPENGINE);
			try
			{
				bitmap = (Bitmap)future.get();
				
				if (bitmap != null)
				{
					// add to the cache so we don't keep fetching
					bitmapCache.addBitmapToCache(cacheKey, bitmap);
				}
			}
			catch(Exception e)
			{
				Log.e(TAG, "getImage - error", e);
			}
			catch(OutOfMemoryError oom)
			{
				Log.w(TAG, "getImage - out of memory");
			}
		}
		
		return bitmap;
	}
	
	public Bitmap getLargeMediaImage (String blobId, boolean forDownload)
	{
		return this.getImage(IMAGE_TYPES.MEDIA, SIZE.LARGE, blobId, forDownload);
	}
	
	private class GetLargeMediaImageCallable implements ImageCallable
	{
		private String blobId;
		private boolean forDownload;
		
		public GetLargeMediaImageCallable(String blobId, boolean forDownload)
		{
			this.blobId = blobId;
			this.forDownload = forDownload;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public Bitmap call()
		{
			Bitmap bitmap;
			
			int maxWidth = -1;
			int maxHeight = -1;
			
			if (!this.forDownload)
			{
				Display display = ((WindowManager) MyApp.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
				maxWidth =  display.getWidth(); // deprecated
				maxHeight = display.getHeight(); // deprecated
			}
			
			// Unlike the MMS case, the screen box keeps the display's own shape, so 1280x800
			// passes 1280 and 800; for a download both are -1.
			bitmap = mediaHelper.getMediaImage(this.blobId, maxWidth, maxHeight);
			
			return bitmap;
		}
		
		@Override
		public String getCacheKey()
		{
			// Example: blob "b7" gives "large-b7", or "large-full-b7" for a download.
			return (this.forDownload ? "large-full-" : "large-")+ this.blobId;
		}
	}
	
	public Bitmap getSmallMediaImage (String blobId)
	{
		return this.getImage(IMAGE_TYPES.MEDIA, SIZE.SMALL, blobId);
	}
	
	private class GetSmallMediaImageCallable implements ImageCallable
	{
		private String blobId;

		public GetSmallMediaImageCallable(String blobId)
		{
			this.blobId = blobId;
		}

		@Override
		public Bitmap call()
		{
			// Thumbnails are bounded to 250 pixels in each direction.
			return mediaHelper.getMediaImage(this.blobId, 250, 250);
		}
		
		@Override
		public String getCacheKey()
		{
			return "small-"+ this.blobId;
		}
	}
	
	public Bitmap getLargeMMSImage(String messageId, boolean forDownload)
	{
		return this.getImage(IMAGE_TYPES.MMS, SIZE.LARGE, messageId, forDownload);
	}
	
	public Bitmap getSmallMMSImage(String messageId)
	{
		return this.getImage(IMAGE_TYPES.MMS, SIZE.SMALL, messageId);
	}
	
	public Bitmap getCachedSmallMMSImage(String messageId)
	{
		// Returns null instead of fetching when the thumbnail is not cached.
		return this.getCachedImage(IMAGE_TYPES.MMS, SIZE.SMALL, messageId);
	}
	
	/**
	 * Returns 1 when the image already fits within reqWidth x reqHeight. Otherwise it returns the
	 * larger of the rounded height and width ratios, which is not forced to a power of two.
	 * Example: 4000x3000 into 1000x1000 gives a width ratio of 4 and a height ratio of 3, so 4. A
	 * ratio of 1.5 rounds to 2. outWidth and outHeight must already be filled in by a prior
	 * decode.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		/* Raw height and width of image */
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height >  reqHeight || width > reqWidth)
		{
			int heightRatio = Math.round((float)height / (float)reqHeight);
			int widthRatio = Math.round((float)width / (float)reqWidth);
			
			/* Choose the largest ratio as inSampleSize value, so that neither
			 dimension of the final image exceeds the requested size. */
			inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
		}
		
		return inSampleSize;
	}
}
