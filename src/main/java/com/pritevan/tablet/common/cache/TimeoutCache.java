package com.pritevan.tablet.common.cache;

import com.pritevan.tablet.MyApp;
import com.pritevan.tablet.R;
import com.pritevan.tablet.common.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class TimeoutCache 
{
	/**
	 * This starts at 4000 and is replaced with the resource value the first time the singleton is
	 * built.
	 */
	public static int DEFAULT_TIMEOUT = 4000;
	
	private final String TAG = "TimeoutCache";
	
    private static TimeoutCache instance;
    
    private String[] doNotPerformRetryList;
    private String[] connectionTimeoutList;
    private String[] socketTimeoutList;
    
    private TimeoutCache()
	{
    	// These lists are built before DEFAULT_TIMEOUT is updated, so any default they embed is
    	// 4000, not the resource value.
    	loadConnectionTimeoutMap();
		loadSocketTimeoutMap();
		loadNoRetryList();
 
		// now update the default timeout from the app resources
		DEFAULT_TIMEOUT = MyApp.getInstance().getResources().getInteger( R.integer.server_connect_timeout );
	}
    
    public static TimeoutCache getInstance() 
    {
        if(instance == null) 
        {
            instance = new TimeoutCache();
        }
        return instance;
    }  
    
    /**
     * Each entry is a function fragment, optionally followed by comma-separated name=value
     * parameter conditions.
     */
    private void loadNoRetryList()
    {
    	List timeoutList = new ArrayList();
		
    	timeoutList.add( "function=createBilledCustomer" );
		
    	doNotPerformRetryList = (String[]) timeoutList.toArray( new String[timeoutList.size()] ); 
    }
    
    /**
     * Returns false when the function contains a listed fragment. For an entry that has
     * conditions, any single parameter that matches is enough.
     */
    public boolean performRetryOnException( String function, List parameterList )
    {
    	if( doNotPerformRetryList != null )
		{			
			for( int index = 0; index < doNotPerformRetryList.length; index++ )
			{
				String noRetryItem = doNotPerformRetryList[ index ];
				// if there are possible parameter values specified for this setting
				if( noRetryItem.contains( "," ) )
				{
					// first value contains the function name; following values contain parameter name and parameter value to be used as condition
					String noRetryItemList[] = noRetryItem.split( "," );
					if( function.contains( noRetryItemList[ 0 ] ) )
					{						
						for( int noRetryIndex = 1; noRetryIndex < noRetryItemList.length; noRetryIndex++ )
						{
							String noRetryParamCondition = noRetryItemList[ noRetryIndex ];
							for( int i = 0; i < parameterList.size(); i++ )
							{
								NameValuePair nameValuePair = (NameValuePair) parameterList.get( i );
								String paramValue = nameValuePair.getName() + "=" + nameValuePair.getValue();
								if( noRetryParamCondition.equalsIgnoreCase( paramValue ) )
								{
									return false;
								}
							}							
						}
					}
				}
				else
				{
					if( function.contains( noRetryItem ) )
					{
						return false;
					}
				}
			}
		}
    	
    	return true;
    }
    
    /**
     * Format is function,timeout[,param=value,timeout]. For example, a function containing
     * "function=send" with action=send_sms gets 3000, and otherwise gets the embedded 4000.
     */
    private void loadConnectionTimeoutMap()
	{
		List timeoutList = new ArrayList();
		
		timeoutList.add( "function=send," + DEFAULT_TIMEOUT + ",action=send_sms,3000" );
		timeoutList.add( "function=send," + DEFAULT_TIMEOUT + ",action=send_mms,3000" );
		
		connectionTimeoutList = (String[]) timeoutList.toArray( new String[timeoutList.size()] ); 
	}
    
    private void loadSocketTimeoutMap()
	{
    	List timeoutList = new ArrayList();
		
    	timeoutList.add( "function=createBilledCustomer,7000" );
		
    	socketTimeoutList = (String[]) timeoutList.toArray( new String[timeoutList.size()] ); 
	}
    
    public int getConnectionTimeout( String function, List parameterList )
	{
    	return getTimeoutValueFromList( function, connectionTimeoutList, parameterList, DEFAULT_TIMEOUT );
	}
	
	public int getSocketTimeout( String function, List parameterList )
	{
		return getTimeoutValueFromList( function, socketTimeoutList, parameterList, DEFAULT_TIMEOUT );
	}
	
	/**
	 * The first entry whose function fragment and parameter condition (if any) match decides the
	 * result; when only function fragments match, the last one's base timeout is returned. Entries
	 * without a comma are skipped, and with no match the given default is returned.
	 */
	private int getTimeoutValueFromList( String function, String[] timeoutList, List parameterList, int timeout )
	{
		if( timeoutList != null )
		{
			for( int index = 0; index < timeoutList.length; index++ )
			{
				String timeoutItem = timeoutList[ index ];
				// if there are possible parameter values specified for this setting
				if( timeoutItem.contains( "," ) )
				{
					// first value is the function name and second value is the timeout value
					String timeoutItemList[] = timeoutItem.split( "," );
					if( function.contains( timeoutItemList[ 0 ] ) )
					{						
						// get the timeout value if parameter condition is not specified
						if( timeoutItemList.length > 1 )
						{
							try
							{
								// An unparseable value is logged, and the previous timeout is
								// kept.
								timeout = Integer.parseInt( timeoutItemList[ 1 ] );
							}
							catch( Exception ex )
							{
								Log.e( TAG, "getTimeoutValueFromList - error", ex );
							}
							
							// if parameter condition is specified, only the value which matches the parameter condition will be used
							if( timeoutItemList.length > 2 )
							{
								// When the parameter condition does not match, the entry's base
								// timeout from field 1 is kept and later entries are still checked.
								String timeoutParamCondition = timeoutItemList[ 2 ];
								if( timeoutItemList.length > 3 )
								{
									for( int i = 0; i < parameterList.size(); i++ )
									{
										NameValuePair nameValuePair = (NameValuePair) parameterList.get( i );
										String paramValue = nameValuePair.getName() + "=" + nameValuePair.getValue();
										if( timeoutParamCondition.equalsIgnoreCase( paramValue ) )
										{
											try
											{
												timeout = Integer.parseInt( timeoutItemList[ 3 ] );
											}
											catch( Exception ex )
											{
												Log.e( TAG, "getTimeoutValueFromList - error", ex );
											}
											return timeout;
										}
									}
								}											
							}
						}
						if( timeoutItemList.length <= 2 )
						{
							return timeout;
						}
					}
				}
			}
		}
		return timeout;
	}

}
