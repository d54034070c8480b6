/*
 * Stores byte arrays as files in named subdirectories of the app's files directory, each capped at
 * a per-directory file count. Writing past the cap first deletes the least recently accessed file.
 * Access times come from one JSON array of fileName and lastAccessed entries, loaded lazily from
 * shared preferences into a static field. cacheData and retrieveData refresh that array on a
 * background thread, which rewrites the whole preference, and truncateDirectory reads it to order
 * files. The clear methods remove whole directories.
 */
package com.pritevan.tablet.common.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the saving and retrieval of byte[]s use for cached content
 *
 */
public class ExternalFilesDirCacheManager   
{
	public final static String CACHEDIR_CONTACT_IMAGES = "contactImages";
	public final static String CACHEDIR_MMS_IMAGES = "mmsImages";
	public final static String CACHEDIR_GALLERY_IMAGES = "galleryImages";
	
	/**
	 * Shared by every cache directory and matched on file name only, so equal names in two
	 * directories share one timestamp.
	 */
	private static JSONArray 	lastAccessedJSONArray;
	
	/**
	 * Unrecognized directory names get the default cap of 14.
	 */
	private static int getNumberOfCachedFiles( String cacheDirName )
	{
		if ( cacheDirName.equalsIgnoreCase( "groupImages" ) )
			return 7;
		
		if ( cacheDirName.equalsIgnoreCase( CACHEDIR_CONTACT_IMAGES ) )
			return 14;
		
		if ( cacheDirName.equalsIgnoreCase( CACHEDIR_GALLERY_IMAGES ) )
			return 16;
		
		if ( cacheDirName.equalsIgnoreCase( ExternalFilesDirCacheManager.CACHEDIR_MMS_IMAGES ) )
			return 10;
		
		// default
		return 14;
	}
	
	/**
	 * Null data returns null without touching disk. Example: contactImages holding 14 files gives
	 * 14 + 1 > 14, so one file is deleted before the 14th is written.
	 */
	public static File cacheData(Context context, String cacheDirName, byte[] data, String name) throws IOException  
	{
		if(data == null)
			return null;

		File cacheDir = getCacheDir( context, cacheDirName );
		if( ( getCurrentNumberOfFiles( cacheDir ) + 1 ) > getNumberOfCachedFiles( cacheDirName ) )
		{
			// get rid of the least-recently used images
			truncateDirectory( cacheDir, 1 );			
		}
		
		File destFile = new File( cacheDir, name );
		FileOutputStream fos = new FileOutputStream( destFile );
		try 
		{
			fos.write( data );
		} 
		catch( Exception ex )
		{
			Log.e( "ExternalFilesDirCacheManager", "cacheData - error: " + ex.getMessage() );
		}
		finally 
		{
			fos.flush();
			fos.close();
		}
		
		// Recorded after the stream is closed, so the timestamp follows the completed write.
		setLastAccessedDate( destFile );
		
		return destFile;
	}

	private static File getCacheDir( Context context, String cacheDirName )
	{
		// mkdir creates only the last directory level, so the files directory itself must already
		// exist.
		File fileDir = new File( context.getFilesDir().toString() + "/" + cacheDirName );
		if( fileDir != null )
		{
			if( fileDir.exists() == false )
				fileDir.mkdir();
		}
		return fileDir;
	}

	/**
	 * Returns the path whether or not the file exists, though the directory is created as a side
	 * effect; retrieveData checks existence itself.
	 */
	public static File getCachedFile(Context context, String cacheDirName, String name) 
	{
		File fileDir = getCacheDir( context, cacheDirName );
		File cachedFile = new File( fileDir, name );
		return cachedFile;
	}
	
	public static byte[] retrieveData(Context context, String cacheDirName, String name) throws IOException
	{
		File cachedFile = getCachedFile( context, cacheDirName, name );
		
		if( cachedFile.exists() == false )
			return null;
	
		// The buffer is sized to the file length cast to int.
		byte[] data = new byte[(int) cachedFile.length()];
		FileInputStream fis = new FileInputStream( cachedFile );
		try 
		{
			fis.read(data);
		} 
		finally 
		{
			fis.close();
		}

		setLastAccessedDate( cachedFile );
		
		return data;
	}
	
	/**
	 * Sorts ascending by last access, so the oldest files come first and are deleted. Files with
	 * no record get the current time and sort last, so recorded files go before them. Results of
	 * delete are ignored.
	 */
	private static void truncateDirectory( File dir, int numberToDelete ) 
	{
			File[] files = dir.listFiles();
			
			// sort the files based on last-accessed date
				Arrays.sort( files, new Comparator() 
			{
				public int compare( Object leftHandSide, Object rightHandSide ) 
				{
					return Long.valueOf( getLastAccessedDate( (File) leftHandSide ) ).compareTo( getLastAccessedDate( (File) rightHandSide ) );
				}
			});
			
			int numDeletedCount = 0;
			for ( File file : files ) 
			{
				file.delete();
				numDeletedCount++;
				if( numDeletedCount >= numberToDelete )
				{
					break;
				}
			}
			
	}
	
	/**
	 * Counts every entry in the directory, including ones this class did not write.
	 */
	private static long getCurrentNumberOfFiles( File dir )
	{
		File[] files = dir.listFiles();
		return files.length;
	}
	
	/**
	 * Loads the array on the calling thread if needed, then starts a new thread per call to
	 * persist the update. A getLastAccessedDate call made right after may still see the old value.
	 */
	private static void setLastAccessedDate( final File file )
	{
		if ( lastAccessedJSONArray == null )
			initializeLastAccessedDate();
		
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				updateLastAccessedSharedPreference( file );
			}
		};

		new Thread( runnable ).start();
	}
	
	/**
	 * Synchronized on the class so the background writers run one at a time. Removes entries
	 * matching the name case-insensitively, appends the new one, and commits the whole array
	 * synchronously on this worker thread.
	 */
	private static synchronized void updateLastAccessedSharedPreference( File file )
	{
		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put( "fileName", file.getName() );
			Calendar c = Calendar.getInstance( Locale.getDefault() );
			jsonObject.put( "lastAccessed", c.getTimeInMillis() );
		}
		catch( JSONException jException )
		{
			Log.e( "ExternalFilesDirCacheManager", "setLastAccessedDate - error", jException );
		}
		
		if ( lastAccessedJSONArray == null )
			lastAccessedJSONArray = new JSONArray();
		
		for ( int i = 0; i < lastAccessedJSONArray.length(); i++ )
		{
			try
			{
				if ( lastAccessedJSONArray.getJSONObject( i ).getString( "fileName" ).equalsIgnoreCase( file.getName() ) )
					lastAccessedJSONArray.remove( i );
			}
			catch( NoSuchMethodError error )
			{
				Log.e( "ExternalFilesDirCacheManager", "updateLastAccessedSharedPreference - error: " + error.getMessage() );
			}
			catch( JSONException jException )
			{
				Log.e( "ExternalFilesDirCacheManager", "getLastAccessedDate - error", jException );
			}
			catch( Exception jException )
			{
				Log.e( "ExternalFilesDirCacheManager", "updateLastAccessedSharedPreference - error: " + jException.getMessage() );
			}
		}
		
		lastAccessedJSONArray.put( jsonObject );
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( MyApp.getInstance() );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString( "pref_animated_gif_last_accessed", lastAccessedJSONArray.toString() );
		editor.commit();	
	}
	
	/**
	 * Returns the first entry whose name matches case-insensitively, otherwise the current time.
	 */
	private static long getLastAccessedDate( File file )
	{
		if ( lastAccessedJSONArray == null )
			initializeLastAccessedDate();
		
		for ( int i = 0; i < lastAccessedJSONArray.length(); i++ )
		{
			try
			{
				if ( lastAccessedJSONArray.getJSONObject( i ).getString( "fileName" ).equalsIgnoreCase( file.getName() ) )
					return lastAccessedJSONArray.getJSONObject( i ).getLong( "lastAccessed" );
			}
			catch( JSONException jException )
			{
				Log.e( "ExternalFilesDirCacheManager", "getLastAccessedDate - error", jException );
			}
		}
		
		Calendar c = Calendar.getInstance( Locale.getDefault() );
		return c.getTimeInMillis();
	}
	
	/**
	 * An empty preference gives an empty array; on a parse error the error is logged and the field
	 * keeps its prior value.
	 */
	private static void initializeLastAccessedDate()
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( MyApp.getInstance() );
		String lastAccessed = prefs.getString( "pref_animated_gif_last_accessed", "" );
		
		if ( TextUtils.isEmpty( lastAccessed ) )
		{
			lastAccessedJSONArray = new JSONArray();
		}
		else
		{
			try
			{
				lastAccessedJSONArray = new JSONArray( lastAccessed );
			}
			catch( JSONException jException )
			{
				Log.e( "ExternalFilesDirCacheManager", "initializeLastAccessedDate - error", jException );
			}
		}
	}
	
	/**
	 * Children are deleted first because File.delete does not remove a non-empty directory;
	 * getCacheDir creates the directory if missing, so list returns an array.
	 */
	private static void deleteImageCache( Context context, String cacheDirName )
	{
		File cacheDir = getCacheDir( context, cacheDirName );
		if ( cacheDir != null )
	    {
	        String[] children = cacheDir.list();
	        for ( int i = 0; i < children.length; i++ )
	        {
	            new File( cacheDir, children[i] ).delete();
	        }
	        
	        cacheDir.delete();
	    }
	}
	
	/**
	 * Covers all four known directories and leaves the stored timestamps untouched.
	 */
	public static void clearImageCache( Context context )
	{
		deleteImageCache( context, CACHEDIR_CONTACT_IMAGES );
		deleteImageCache( context, CACHEDIR_GALLERY_IMAGES );
		deleteImageCache( context, "groupImages" );
		deleteImageCache( context, CACHEDIR_MMS_IMAGES );
	}
	
	/**
	 * Removes only the contact and group image directories.
	 */
	public static void clearContactImageCache( Context context )
	{
		deleteImageCache( context, CACHEDIR_CONTACT_IMAGES );
		deleteImageCache( context, "groupImages" );
	}

}
