/*
 * Wraps a JSONObject with typed getters that return a default instead of throwing. The scalar
 * getters all read through getString, which gives the default when the key is missing, and then
 * parse the text, so a value that is present but unparseable also yields the default. Nested
 * objects and array elements come back wrapped in new JSONHelper instances.
 */
package com.pritevan.tablet.common.helpers;

import com.pritevan.tablet.common.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelper
{
	private final String TAG = "JSONHelper";
	private JSONObject jsonObject;
	
	public JSONHelper (final JSONObject jsonObject)
	{
		this.jsonObject = jsonObject;
	}
	
	public Date getDate (final String name, final SimpleDateFormat format)
	{
		// The default, the current time, is taken when this call is made.
		return this.getDate(name, new Date(), format);
	}
	
	public Date getDate (final String name, final Date defaultValue, final SimpleDateFormat format)
	{
		Date dateValue = defaultValue;
		String stringValue = this.getString(name);
		
		// A missing key gives "" from getString, so the default is returned without parsing.
		if (stringValue.trim().length() > 0)
		{
			try
			{
				dateValue = format.parse(stringValue);
			}
			catch (ParseException pe)
			{
				Log.e(TAG, "getDate - error", pe);
			}
		}
		
		return dateValue;
	}
	
	public Boolean getBoolean (final String name)
	{
		return this.getBoolean(name, Boolean.FALSE);
	}
	
	public Boolean getBoolean (final String name, final Boolean defaultValue)
	{
		Boolean booleanValue;
		try
		{
			// parseBoolean is true only for "true" in any letter case, so a present "1" or "yes"
			// reads as false, not as the default.
			booleanValue = Boolean.parseBoolean(this.getString(name, defaultValue.toString()));
		}
		catch (Exception ex)
		{
			booleanValue = defaultValue;
		}
		
		return booleanValue;
	}

	public Long getLong (final String name)
	{
		return this.getLong(name, Long.valueOf(0));
	}
	
	public Long getLong (final String name, final Long defaultValue)
	{
		Long longValue;
		try
		{
			// A value such as "12.5" or "abc" throws NumberFormatException and gives the default.
			// A null default throws at toString, is caught, and null is returned.
			longValue = Long.parseLong(this.getString(name, defaultValue.toString()));
		}
		catch (Exception ex)
		{
			longValue = defaultValue;
		}
		
		return longValue;
	}
	
	public Integer getInt (final String name)
	{
		return this.getInt(name, Integer.valueOf(0));
	}
	
	public Integer getInt (final String name, final Integer defaultValue)
	{
		Integer intValue;
		try
		{
			intValue = Integer.parseInt(this.getString(name, defaultValue.toString()));
		}
		catch (Exception ex)
		{
			intValue = defaultValue;
		}
		
		return intValue;
	}
	
	public String getString (final String name)
	{
		return this.getString(name, "");
	}

	public String getString (final String name, final String defaultValue)
	{
		String stringValue;
		try
		{
			if (this.jsonObject.has(name))
			{
				stringValue = this.jsonObject.getString(name);
			}
			else
			{
				stringValue = defaultValue;
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, "getString - error", e);
			// On a JSONException the result is "" rather than the caller's default.
			stringValue = "";
		}
		
		return stringValue;
	}
	
	public JSONHelper getJSONObject (final String name)
	{
		return this.getJSONObject(name, null);
	}

	public JSONHelper getJSONObject (final String name, final JSONHelper defaultValue)
	{
		JSONHelper jsonHelper = null;
		
		try
		{
			if (this.jsonObject.has(name))
			{
				jsonHelper = new JSONHelper(this.jsonObject.getJSONObject(name));
			}
			else
			{
				jsonHelper = defaultValue;
			}
		}
		catch (JSONException e)
		{
			// A key that exists but does not hold an object gives null, not the default.
			jsonHelper = null;
		}
		
		return jsonHelper;
	}
	
	public JSONHelper[] getJSONArray(final String name)
	{
		return this.getJSONArray(name, new JSONHelper[]{});
	}
	
	public JSONHelper[] getJSONArray (final String name, final JSONHelper[] defaultValue)
	{
		JSONHelper[] array = null;
		
		JSONArray jsonArray;
		
		try
		{
			if (this.jsonObject.has(name))
			{
				jsonArray = this.jsonObject.getJSONArray(name);
				
				// An empty array is handled like a missing key and returns the default; the
				// one-argument form passes a new empty array.
				if (jsonArray != null && jsonArray.length() != 0)
				{
					array = new JSONHelper[jsonArray.length()];
					
					for (int i = 0; i < jsonArray.length(); i++)
					{
						array[i] = new JSONHelper(jsonArray.getJSONObject(i));
					}
				}
				else
				{
					array = defaultValue;
				}
			} else {
				array = defaultValue;
			}
		} catch (JSONException e) {
			// If any element is not an object, the whole result is null.
			array = null;
		}

		return array;
	}
	
	@Override
	public String toString ()
	{
		return jsonObject.toString();
	}
}
