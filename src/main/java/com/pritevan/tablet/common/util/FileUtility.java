/*
 * Resolves a content Uri to a file system path by reading the media store's DATA column. The query
 * method is chosen by Android version, and the methods report "no result" differently.
 */
package com.pritevan.tablet.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class FileUtility {
	
	public static String getRealPathFromURI( Context context, Uri contentUri)
	{
		// Below KitKat a CursorLoader query is used; from KitKat on, document Uris get special
		// handling.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return getRealPathFromURI_API11to18( context, contentUri);
		else
			return getRealPathFromURI_API19(context, contentUri);
	}
	public static String getRealPathFromURI_API19(Context context, Uri uri)
	{
		String filePath = "";
		if (DocumentsContract.isDocumentUri(context, uri))
		{
			// A document id such as "image:42" splits into two parts, and "42" is looked up in the
			// external images table. An id that doesn't split into exactly two parts leaves the
			// empty string as the result.
			String wholeID = DocumentsContract.getDocumentId(uri);
	
			// Split at colon, use second item in the array
			String[] parts = wholeID.split(":");
			if (parts.length == 2)
			{
				String id = parts[1];
	
				String[] column = { MediaStore.Images.Media.DATA };
	
				// where id is equal to
				String sel = MediaStore.Images.Media._ID + "=?";
	
				Cursor cursor = context.getContentResolver().
						query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								column, sel, new String[]{ id }, null);
				
				int columnIndex = cursor.getColumnIndex(column[0]);
	
				// When no row matches, filePath stays "" rather than null.
				if (cursor.moveToFirst())
				{
					filePath = cursor.getString(columnIndex);
				}
				cursor.close();
			}
		}
		else
		{
			// A Uri that is not a document Uri returns its path part unchanged, with no query.
			filePath = uri.getPath();
		}
		return filePath;
	}
	@SuppressLint("NewApi")
	public static String getRealPathFromURI_API11to18(Context context, Uri contentUri)
	{
	
		String[] proj = { MediaStore.Images.Media.DATA };
		// Unlike the API 19 method, this one returns null, not "", when there is no cursor or no
		// row.
		String result = null;
	
		CursorLoader cursorLoader = new CursorLoader(
				context, 
				contentUri, proj, null, null, null);
		// Calling loadInBackground directly runs the query synchronously on the calling thread.
		Cursor cursor = cursorLoader.loadInBackground();
	
		if(cursor != null){
			int column_index = 
					cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst())
				result = cursor.getString(column_index);
		}
		return result;
	}
	/**
	 * Queries the ContentResolver directly and returns null when the cursor has no first row.
	 */
	public static String getRealPathFromURI_BelowAPI11(Context context, Uri contentUri) {
	
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		return cursor.moveToFirst() ? cursor.getString(column_index) : null;
	}
}
