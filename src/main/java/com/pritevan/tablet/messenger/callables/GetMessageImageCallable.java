/*
 * Downloads a message image from the server and decodes it into a Bitmap. call first requests a
 * copy sized to the view, then falls back to the full-size file when that yields nothing. Any
 * failure is logged and gives null.
 */
package com.pritevan.tablet.messenger.callables;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.util.Log;
import com.pritevan.tablet.common.util.ServerClient;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class GetMessageImageCallable implements Callable {
	
	private final String TAG = "GetMessageImageCallable";
	
	private String messageId;
	private int viewWidth;
	private int viewHeight;
	
	public GetMessageImageCallable(String messageId, int viewWidth, int viewHeight){
		this.messageId = messageId;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
	}
	
	@Override
	public Bitmap call() {
		Bitmap bitmap = getBitmap(viewWidth, viewHeight);
		
		if(bitmap==null){
			//if nothing returned, get full sized image
			bitmap = getBitmap(0,0);
		}
		
		// Null when both requests fail.
		return bitmap;
	}
	
	private Bitmap getBitmap(int maxWidth, int maxHeight){
		Bitmap bitmap = null;
		
		try {
			
			String sUrlImage = null;
			
			if(maxWidth>0 && maxHeight>0){
				//resize to the smaller of the two sides
				int imageSize = maxWidth;
				// For a 300x200 view the resize value is 200; equal sides give the same value
				// either way.
				if(maxWidth>=maxHeight){
					imageSize = maxHeight;
				}
				
				sUrlImage = "/imageserve?function=fetchViaServingUrl&id=" + messageId + "&resize=" + imageSize;
			}else{
				//get full size image
				sUrlImage = "/imageserve?function=fetchFile&id=" + messageId;
			}
					
			MyApp app = MyApp.getInstance();
			ServerClient client = new ServerClient(app);
			
			InputStream is = client.makeRequest(sUrlImage,"GET",null,false).getEntity().getContent(); 			      
			BufferedInputStream bis = new BufferedInputStream(is);
        	// decodeStream returns null for undecodable data, which makes call retry at full size.
        	bitmap = BitmapFactory.decodeStream(bis);

			bis.close();
			is.close();
		
		} catch (Exception e) {
			Log.e(TAG,"error" , e);
		}catch (OutOfMemoryError e) {
			Log.e(TAG,"error - out of memory");
         }
		
		return bitmap;
	}
}
