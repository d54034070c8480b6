/*
 * A Picasso downloader that serves gallery thumbnails from a file cache on external storage,
 * filling the cache on a miss. It reads the media id and type from the request URI and looks for
 * "<mediaId>.png" in the "galleryImages" cache. On a miss it fetches a bitmap through MediaHelper,
 * compresses it to PNG and writes it to the cache. It then returns a stream over the cached file,
 * or null when no bitmap could be produced.
 */
package com.pritevan.tablet.media.util;

import android.graphics.Bitmap;
import android.net.Uri;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.cache.ExternalFilesDirCacheManager;
import com.pritevan.tablet.common.contants.ApplicationConstants;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.media.helpers.MediaHelper;
import com.squareup.picasso.Downloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class GalleryImageDownloader implements Downloader{

	@Override
	public Response load(Uri uri, boolean arg1) throws IOException {
		
		MyApp app = MyApp.getInstance();
		
		String mediaId = "";
		int mediaType = 0;
		//mediaType 70: fetch the image scaled to 250x250
		//mediaType 71: decode the base64 thumbnail from the media info
		
		mediaId = uri.getQueryParameter("mediaId");
		// If the mediaType query parameter is absent, parseInt receives null and throws
		// NumberFormatException.
		mediaType = Integer.parseInt(uri.getQueryParameter("mediaType"));
		
		String filename = mediaId+ ".png";
		Bitmap bMap = null;
		boolean fromCache = false;
		// The cache key ignores mediaType, so one mediaId maps to one file whatever its type, and
		// a null mediaId becomes "null.png".
		File outputFile = ExternalFilesDirCacheManager.getCachedFile(app, "galleryImages", filename);
					
		fromCache = outputFile.exists();
		if (!fromCache) {
				ImageHelper ih = ImageHelper.getInstance();
				// Any type other than image or video leaves bMap null and takes the null return
				// below.
				if(mediaType==ApplicationConstants.MEDIA_TYPE_IMAGE){
					bMap = MediaHelper.getInstance().getMediaImage(mediaId,250,250);
				}else if(mediaType==ApplicationConstants.MEDIA_TYPE_VIDEO){
					String b64String = MediaHelper.getInstance().getMediaInfo(mediaId).getThumbnailString();
					bMap = ih.convertBase64StringToBitmap(b64String);		
				}
				
				if(bMap!=null){
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bMap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					// outputFile is replaced by the file cacheData returns, and the length and
					// stream below are taken from it.
					outputFile = ExternalFilesDirCacheManager.cacheData(app, "galleryImages", stream.toByteArray(),filename);
				}else{
					return null;
				}//end if(bMap!=null)	      				
		}
		
		long contentLength = outputFile.length();
		
		FileInputStream httpInputStream =new FileInputStream(outputFile);
		// fromCache is true only when the file existed before this call.
		Response r = new Response(httpInputStream,fromCache,contentLength);
		
		return r;
	}
}
