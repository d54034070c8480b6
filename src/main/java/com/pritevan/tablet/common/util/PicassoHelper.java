/*
 * Keeps three separate Picasso instances, one each for contact, gallery and MMS images, and each
 * has its own ImagesLruCache memory cache and its own downloader. All of them sit behind one
 * lazily created shared helper. Callers turn ids into a synthetic URI, and that string is both the
 * request handed to the matching Picasso instance and the key in its memory cache. Lookups,
 * removals and cancellations go straight to the matching cache or instance. The clear methods wipe
 * disk caches through ExternalFilesDirCacheManager and the Picasso caches through PicassoTools.
 */
package com.pritevan.tablet.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.common.cache.ExternalFilesDirCacheManager;
import com.pritevan.tablet.contacts.helper.ContactHelper;
import com.pritevan.tablet.contacts.tasks.ContactImageDownloader;
import com.pritevan.tablet.media.util.GalleryImageDownloader;
import com.pritevan.tablet.messenger.util.MmsImageDownloader;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;
import com.squareup.picasso.RequestCreator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class PicassoHelper
{
	/**
	 * Created lazily by getInstance while holding the class lock.
	 */
	private static PicassoHelper mInstance;

	/**
	 * These caches are kept as fields, not only passed to the builders, so the get, set and remove
	 * helpers can reach each memory cache directly.
	 */
	private ImagesLruCache mContactImageLruCache;
	private ImagesLruCache mGalleryImageLruCache;
	private ImagesLruCache mMmsImageLruCache;

	private Picasso mContactImagePicasso;
	private Picasso mGalleryImagePicasso;
	private Picasso mMmsImagePicasso;

	public PicassoHelper()
	{
		// MyApp.getInstance() must already return the application here, since it is the Context
		// for every cache and builder.
		MyApp myapp = MyApp.getInstance();

		mContactImageLruCache = new ImagesLruCache( myapp );
		mGalleryImageLruCache = new ImagesLruCache( myapp );
		mMmsImageLruCache = new ImagesLruCache( myapp );

		mContactImagePicasso = new Picasso.Builder( myapp ).memoryCache( mContactImageLruCache ).indicatorsEnabled( false )
				.downloader( new ContactImageDownloader() ).build();
		mGalleryImagePicasso = new Picasso.Builder( myapp ).memoryCache( mGalleryImageLruCache ).indicatorsEnabled( false )
				.downloader( new GalleryImageDownloader() ).build();
		mMmsImagePicasso = new Picasso.Builder( myapp ).memoryCache( mMmsImageLruCache ).indicatorsEnabled( false )
				.downloader( new MmsImageDownloader() ).build();
	}

	/**
	 * Synchronized, so concurrent first calls still create only one helper.
	 */
	public static synchronized PicassoHelper getInstance()
	{
		if( mInstance == null )
		{
			mInstance = new PicassoHelper();
		}

		return mInstance;
	}

	public Bitmap getMmsImageFromCache( String uri )
	{
		return mMmsImageLruCache.get( uri );
	}

	public void setMmsImageToCache( String uri, Bitmap bitmap )
	{
		mMmsImageLruCache.set( uri, bitmap );
	}

	/**
	 * For message id "7" this gives the fixed thread-detail address ending in "?mid=7", with the
	 * id appended unencoded.
	 */
	public String getMmsImageUri( String messageId )
	{
		String uri = "http://phone.com/threadDetail?mid=" + messageId;

		return uri;
	}

	/**
	 * A null or empty id returns at once, leaving the view untouched: no load, no cancel of an
	 * earlier request, no callback call. noFade shows the bitmap without Picasso's fade-in.
	 */
	public void setMmsImageToView( String messageId, ImageView imageView, com.squareup.picasso.Callback callback )
	{
		if( TextUtils.isEmpty( messageId ) )
		{
			return;
		}

		getMmsImageRequestCreator( messageId ).noFade().into( imageView, callback );
	}

	public void cancelSetMmsImageToView( ImageView imageView )
	{
		mMmsImagePicasso.cancelRequest( imageView );
	}

	private RequestCreator getMmsImageRequestCreator( String messageId )
	{
		String uri = getMmsImageUri( messageId );

		RequestCreator requestCreator = mMmsImagePicasso.load( uri );

		return requestCreator;
	}

	public Bitmap getGalleryImageFromCache( String uri )
	{
		return mGalleryImageLruCache.get( uri );
	}

	/**
	 * For mediaId "42" and galleryType 1 this ends in "?mediaId=42&mediaType=1"; the id is not
	 * URL-encoded.
	 */
	public String getGalleryImageUri( String mediaId, int galleryType )
	{
		String uri = "http://phone.com/gallery?mediaId=" + mediaId;
		uri += "&mediaType=" + galleryType;

		return uri;
	}

	public void setGalleryImageToView( String mediaId, int galleryType, ImageView imageView,
			com.squareup.picasso.Callback callback )
	{
		if( TextUtils.isEmpty( mediaId ) )
		{
			return;
		}

		getGalleryImageRequestCreator( mediaId, galleryType ).noFade().into( imageView, callback );
	}

	public void cancelSetGalleryImageToView( ImageView imageView )
	{
		mGalleryImagePicasso.cancelRequest( imageView );
	}

	private RequestCreator getGalleryImageRequestCreator( String mediaId, int galleryType )
	{
		String uri = getGalleryImageUri( mediaId, galleryType );

		RequestCreator requestCreator = mGalleryImagePicasso.load( uri );

		return requestCreator;
	}

	/**
	 * Evicts nothing; the key is only marked removed, so getContactImageFromCache returns null
	 * until a later set stores it again.
	 */
	public void removeContactImageFromCache( String imageUri )
	{
		mContactImageLruCache.remove( imageUri );
	}

	public Bitmap getContactImageFromCache( String cacheKey )
	{
		return mContactImageLruCache.get( cacheKey );
	}

	/**
	 * The cleaned number is URL-encoded, so a '+' becomes "%2B", while pnc is appended as is. If
	 * encoding failed, the returned string would keep only the pnc part.
	 */
	public String getContactImageUri( String phoneNumber, String pnc )
	{
		String uri = "";

		String cleaned = ContactHelper.cleanPhoneNumber( phoneNumber );

		try
		{
			uri = "http://phone.com/contact?pnc=" + pnc;
			uri += "&pn=" + URLEncoder.encode( cleaned, "UTF-8" );
		}
		catch( UnsupportedEncodingException e )
		{
			Log.e( "PicassoHelper", "setContactImageToView - error", e );
		}

		return uri;
	}

	public void cancelSetContactImageToView( ImageView imageView )
	{
		mContactImagePicasso.cancelRequest( imageView );
	}

	/**
	 * Appends '\n' after the URI and after the CircleTransform key. This matches Picasso's memory
	 * key for that URI with exactly one CircleTransform and no resize or rotation, so any other
	 * options miss the cache.
	 */
	public String getContactImageCacheKey( String phoneNumber, String pnc )
	{
		String uri = getContactImageUri( phoneNumber, pnc );

		CircleTransform circleTransformation = new CircleTransform();

		String key = new StringBuilder( uri ).append( '\n' ).append( circleTransformation.key() ).append( '\n' ).toString();

		return key;
	}

	/**
	 * Returns a request with no target or transformation, leaving both to the caller.
	 */
	public RequestCreator getContactImageRequestCreator( String phoneNumber, String pnc )
	{
		String uri = getContactImageUri( phoneNumber, pnc );

		RequestCreator requestCreator = mContactImagePicasso.load( uri );

		return requestCreator;
	}

	/**
	 * Each step has its own try block, so a failure clearing the disk cache still lets the Picasso
	 * cache be cleared; all exceptions are discarded.
	 */
	public void clearContactsImageCaches()
	{
		MyApp myapp = MyApp.getInstance();

		try
		{
			ExternalFilesDirCacheManager.clearContactImageCache( myapp );
		}
		catch( Exception e )
		{

		}

		try
		{
			PicassoTools.clearCache( mContactImagePicasso );
		}
		catch( Exception e )
		{

		}
	}

	/**
	 * Same pattern as clearContactsImageCaches, applied to the disk image cache and then all three
	 * Picasso instances in turn.
	 */
	public void clearImageCaches()
	{
		MyApp myapp = MyApp.getInstance();

		try
		{
			ExternalFilesDirCacheManager.clearImageCache( myapp );
		}
		catch( Exception e )
		{

		}

		try
		{
			PicassoTools.clearCache( mContactImagePicasso );
		}
		catch( Exception e )
		{

		}
		try
		{
			PicassoTools.clearCache( mGalleryImagePicasso );
		}
		catch( Exception e )
		{

		}
		try
		{
			PicassoTools.clearCache( mMmsImagePicasso );
		}
		catch( Exception e )
		{

		}
	}

	/**
	 * LruCache that marks keys as removed in a side list instead of evicting them; a marked key
	 * reads as absent until set stores it again.
	 */
	public class ImagesLruCache extends LruCache
	{
		private List	listOfRemoved	= new ArrayList();

		public ImagesLruCache( Context context )
		{
			super( context );

		}

		/**
		 * Stores the bitmap first, then clears the first matching removal mark so later gets see
		 * it.
		 */
		public void set( String key, Bitmap bitmap )
		{
			super.set( key, bitmap );

			for( int i = 0; i < listOfRemoved.size(); i++ )
			{
				if( key.equals( listOfRemoved.get( i ) ) )
				{
					listOfRemoved.remove( i );
					break;
				}
			}
		}

		/**
		 * A marked key returns null even if its bitmap is still held by the underlying LruCache.
		 */
		public Bitmap get( String key )
		{
			if( listOfRemoved.contains( key ) )
			{
				return null;
			}

			return super.get( key );
		}

		public void remove( String key )
		{
			listOfRemoved.add( key );
		}
	}
}
