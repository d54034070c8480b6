/*
 * Turns an Apache HttpClient response into a String or an InputStream, unzipping the body when the
 * first Content-Encoding header says gzip. Both readers log headers, the gzip flag and the status
 * code behind loggingUrl and Log.shouldLogToDatabase. In the gzip case they first pass the body
 * through printResponseLength, which holds the whole compressed body in memory to log its size
 * before decompression.
 */
package com.pritevan.tablet.common.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class RequestHelper
{
	/**
	 * Reads the stream to its end in reads of up to 1024 bytes, so a 2500-byte body takes reads of
	 * at most 1024 each. It logs the total and returns a new stream over the in-memory copy; the
	 * passed stream is drained but not closed.
	 */
	public static InputStream printResponseLength( InputStream is ) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] byteChunk = new byte[1024];
		int n;

		while( ( n = is.read( byteChunk, 0, byteChunk.length ) ) != -1 )
		{
			baos.write( byteChunk, 0, n );
		}

		baos.flush();

		byte[] byteArray = baos.toByteArray();

		Log.v( "RequestHelper", "printResponseLength - Content-Length: " + byteArray.length );

		InputStream inputStream = new ByteArrayInputStream( byteArray );

		return inputStream;
	}

	/**
	 * Returns "" if the gzip path fails; the uncompressed path lets IOException from EntityUtils
	 * propagate.
	 */
	public static String getResponseString( HttpResponse httpResponse, String url ) throws IOException
	{
		boolean loggingUrl = loggingUrl( url );

		if( loggingUrl )
		{
			Header[] allHeaders = httpResponse.getAllHeaders();

			Header header;

			for( int i = 0; i < allHeaders.length; i++ )
			{
				header = allHeaders[i];

				Log.v( "RequestHelper", "getResponseString - [" + url + "][1] " + header.getName() + " = " + header.getValue() );
			}
		}

		boolean gzipUncompression = false;

		// Only the first Content-Encoding header counts, compared ignoring case: "GZIP" enables
		// decompression, "deflate" or "x-gzip" do not.
		if( httpResponse.containsHeader( "Content-Encoding" ) )
		{
			if( "gzip".equalsIgnoreCase( httpResponse.getFirstHeader( "Content-Encoding" ).getValue() ) )
			{
				gzipUncompression = true;
			}
		}

		if( loggingUrl( url ) )
		{
			Log.v( "RequestHelper", "getResponseString - [" + url + "] gzipUncompression: " + gzipUncompression );
		}
		if( Log.shouldLogToDatabase() )
		{
			Log.db( "RequestHelper", "getResponseString - [" + url + "] gzipUncompression: " + gzipUncompression );
		}

		if( loggingUrl( url ) )
		{
			Log.v( "RequestHelper", "getResponseString - " + url + " status code: " + httpResponse.getStatusLine().getStatusCode() );
		}

		if( Log.shouldLogToDatabase() )
		{
			Log.v( "RequestHelper", "getResponseString - " + url + " status code: " + httpResponse.getStatusLine().getStatusCode() );
		}

		String responseString = "";

		if( gzipUncompression )
		{

			StringBuilder sb = new StringBuilder();

			String line;

			InputStream inputStream = null;

			try
			{
				inputStream = printResponseLength( httpResponse.getEntity().getContent() );

				BufferedReader br = new BufferedReader( new InputStreamReader( new GZIPInputStream( inputStream ) ) );

				// readLine drops line terminators, so a body of "a\nb" comes back as "ab".
				while( ( line = br.readLine() ) != null )
				{
					sb.append( line );

				}

				responseString = sb.toString();
			}
			catch( IOException e1 )
			{
				Log.e( "RequestHelper", "getResponseString - error", e1 );

			}
			catch( Exception e2 )
			{
				Log.e( "RequestHelper", "getResponseString - error", e2 );
			}

		}
		else
		{
			// The default is UTF-8 if no encoding is specified in HTTP
			// Headers.

			responseString = EntityUtils.toString( httpResponse.getEntity(), "UTF-8" );
		}

		return responseString;
	}

	/**
	 * The caller owns and must close the returned stream; it is null if the gzip setup fails.
	 */
	public static InputStream getResponseStream( HttpResponse httpResponse, String url ) throws IOException
	{
		boolean loggingUrl = loggingUrl( url );

		if( loggingUrl )
		{
			Header[] allHeaders = httpResponse.getAllHeaders();

			Header header;

			for( int i = 0; i < allHeaders.length; i++ )
			{
				header = allHeaders[i];

				Log.v( "RequestHelper", "getResponseStream - [" + url + "][1] " + header.getName() + " = " + header.getValue() );
			}
		}

		boolean gzipUncompression = false;

		if( httpResponse.containsHeader( "Content-Encoding" ) )
		{
			if( "gzip".equalsIgnoreCase( httpResponse.getFirstHeader( "Content-Encoding" ).getValue() ) )
			{
				gzipUncompression = true;
			}
		}

		if( loggingUrl( url ) )
		{
			Log.v( "RequestHelper", "getResponseStream - [" + url + "] gzipUncompression: " + gzipUncompression );
		}
		if( Log.shouldLogToDatabase() )
		{
			Log.db( "RequestHelper", "getResponseStream - [" + url + "] gzipUncompression: " + gzipUncompression );
		}

		if( loggingUrl( url ) )
		{
			Log.v( "RequestHelper", "getResponseStream - " + url + " status code: " + httpResponse.getStatusLine().getStatusCode() );
		}

		if( Log.shouldLogToDatabase() )
		{
			Log.v( "RequestHelper", "getResponseStream - " + url + " status code: " + httpResponse.getStatusLine().getStatusCode() );
		}

		InputStream returnThis = null;

		if( gzipUncompression )
		{
			try
			{
				InputStream inputStream;

				inputStream = printResponseLength( httpResponse.getEntity().getContent() );

				// GZIPInputStream reads the gzip header when constructed, so a body that is not
				// really gzip throws here and the method returns null.
				returnThis = new GZIPInputStream( inputStream );
			}
			catch( IOException e1 )
			{
				Log.e( "RequestHelper", "getResponseStream - error", e1 );

			}
			catch( Exception e2 )
			{
				Log.e( "RequestHelper", "getResponseStream - error", e2 );
			}

		}
		else
		{
			// Without gzip the entity's own content stream is returned unbuffered.
			returnThis = httpResponse.getEntity().getContent();
		}

		return returnThis;
	}
	
	public static boolean loggingUrl( String url )
	{
		boolean returnThis = false;

		return returnThis;
	}
	
	public static boolean gzipTestUrl( String url )
	{
		boolean returnThis = false;

		return returnThis;
	}
}
