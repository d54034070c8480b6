/*
 * Downloads a media image from the app server by blob id and decodes it into a Bitmap, as a
 * Callable for an executor. call first asks for a server-resized copy sized to the view's shorter
 * side. If that yields no bitmap, it retries once for the full original file. Network or decode
 * failures are logged and turn into a null result.
 */
package com.pritevan.tablet.media.callables;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ServerClient;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class GetMediaImageCallable implements Callable
{
	private final String TAG = "GetMediaImageCallable";	
	private String blobId;
	private int viewWidth;
	private int viewHeight;
	
	public GetMediaImageCallable(String blobId, int viewWidth, int viewHeight)
	{
		this.blobId = blobId;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}
	
	@Override
	public Bitmap call()
	{
		// getBitmap returns null on any failure, so a failed resized fetch retries with 0,0, which
		// requests the original file.
		Bitmap bitmap = getBitmap(viewWidth, viewHeight);
		if (bitmap == null)
		{
			bitmap = getBitmap(0, 0);
		}
		return bitmap;
	}
	
	private Bitmap getBitmap(int viewWidth, int viewHeight)
	{
		Bitmap bitmap = null;
		InputStream iStream = null;
		
		try 
		{
			String urlString = "";
			// A zero or negative size selects the full-file request.
			if (viewWidth > 0 && viewHeight > 0)
			{
				int smallWidth = viewWidth;
				// Picks the shorter side: an 800x600 view gives resize=600, and a 600x800 view
				// also gives 600.
				if (viewWidth >= viewHeight)
				{
					smallWidth = viewHeight;
				}
				urlString = "/media?function=fetchViaServingUrl&id=" + blobId + "&resize=" + smallWidth;
			}
			else
			{
				urlString = "/media?function=fetchFile&id=" + blobId;
			}
			 			
			MyApp app = MyApp.getInstance();
			ServerClient serverClient = new ServerClient(app);
			HttpResponse response = serverClient.makeRequest(urlString, "GET", null, false);

			HttpEntity entity = response.getEntity();						
			iStream = entity.getContent();
			
			BufferedInputStream inputStream = new BufferedInputStream(iStream);
		    // decodeStream returns null when the bytes are not a decodable image, which triggers
		    // the fallback in call.
		    bitmap = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
			iStream.close();				          						
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "error", e);
		}
		
		return bitmap;
	}
	
}
