/*
 * Supplies contact photos to Picasso as PNG files cached under contactImages, keyed by the contact
 * id from the pnc query parameter. A cached file is streamed straight back. Otherwise the photo
 * comes from the contact's stored base64 string, or from a phone-book lookup with the pn number,
 * and the result is saved on the contact record. Contacts without a photo are marked NO_PHOTO, so
 * later loads mostly skip the lookup. load returns null when no bitmap can be built.
 */
package com.pritevan.tablet.contacts.tasks;

import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.cache.ExternalFilesDirCacheManager;
import com.pritevan.tablet.common.helpers.ImageHelper;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.model.Contact;
import com.squareup.picasso.Downloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;

public class ContactImageDownloader implements Downloader {
	
	@Override
	public Response load(Uri uri, boolean localCacheOnly) throws IOException {
		
		// NOTE: uri passed from Picasso
		
		MyApp app = MyApp.getInstance();
		
		String phoneNumber = uri.getQueryParameter("pn");
		String contactId = uri.getQueryParameter("pnc");
		
	    boolean cachedImageFound = true;
	    
	    // The file name depends only on the contact id, so an existing file is reused as long as
	    // it exists.
	    String fileName = contactId + ".png";
	    
	    
	    File imageFile = ExternalFilesDirCacheManager.getCachedFile(app, "contactImages", fileName);

        if (!imageFile.exists()) {
        	// Reported to Picasso in the Response, since the bytes will come from a newly written
        	// file.
        	cachedImageFound = false;

        	byte[] bytes = null;
    		
    		ContactHelper contactHelper = ContactHelper.getInstance();
    		Contact tempContact = contactHelper.getContactFromDB(contactId);
    	
    		if (!TextUtils.isEmpty(tempContact.getContactPhoneNumberClean())) {
    			String photoBase64String = tempContact.getPhotoBase64String();

    			// Retries a NO_PHOTO contact about once in a hundred loads. nextInt(100) gives 0
    			// to 99, plus one gives 1 to 100, and only 25 matches. The marker is then cleared
    			// and the phone-book lookup runs again.
    			if("NO_PHOTO".equalsIgnoreCase(photoBase64String) && new Random().nextInt(100) + 1 == 25) {
    				photoBase64String = "";
    			}
    			
    			if (TextUtils.isEmpty(photoBase64String)) {
    				
    				photoBase64String = contactHelper.getPhoneContactPhoto(contactId, phoneNumber);
    				
	                if (TextUtils.isEmpty(photoBase64String)
	                        || photoBase64String.equals("0")) {
	                    // the photo can't be found in the phone book for
	                    // some reason so let's make sure we don't try to
	                    // find it again any time soon
	                    MyApp
	                            .getInstance()
	                            .addToPhotoRetrieveList(
	                                    PhoneNumberUtils.stripSeparators(tempContact.getContactPhoneNumber()));
	                    // Stored as the marker so later loads skip the lookup, apart from the
	                    // random retry above.
	                    photoBase64String = "NO_PHOTO";
	                }

	                // The result, photo or marker, is persisted so later cache misses start from
	                // the stored string.
	                tempContact.setPhotoBase64String(photoBase64String);
	                contactHelper.updateContact(tempContact);
    			}
    			

    			Bitmap photoBitmap = null;
            	// Empty, 0 and NO_PHOTO, in any case, all mean there is nothing to decode.
            	if (photoBase64String != null
            			&& !photoBase64String.equalsIgnoreCase("")
            			&& !photoBase64String.equalsIgnoreCase("0")
            			&& !photoBase64String
            					.equalsIgnoreCase("NO_PHOTO")) {
            		
            		photoBitmap = ImageHelper.getInstance()
							.convertBase64StringToBitmap(
									photoBase64String);
            	}

				if (photoBitmap == null) {
					// Nothing is written to the cache, so the next load for this contact goes
					// through these steps again.
					return null;
				} else {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value of 100 has no effect. Re-encoding
					// makes the bytes match the .png file name.
					photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
					bytes = stream.toByteArray();

					// The written file replaces the missing one, and its length and stream feed
					// the Response below.
					imageFile = ExternalFilesDirCacheManager.cacheData(app, "contactImages", bytes, fileName);
				}
    		} else {
    			// no usable phone number, so there is no photo
    			return null;
    		}
        	
        	
        }
        
        

        // Reached on a cache hit or after a fresh write.
        long contentLength = imageFile.length();
        FileInputStream fileInputStream = new FileInputStream(imageFile);
        return new Response(fileInputStream, cachedImageFound, contentLength);

	}

}
