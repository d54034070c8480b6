/*
 * Answers whether an email address belongs to a fixed set of fourteen addresses, built once in the
 * private constructor and held in a synchronized sorted set.
 */
package com.pritevan.tablet.common.cache;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

public class TestAccountsCache
{
	private static TestAccountsCache instance;
	
	private Set testAccountsSet;

	private TestAccountsCache()
	{
		// The TreeSet orders by String natural order, so lookups are exact and case-sensitive; a
		// null address makes contains throw NullPointerException.
		testAccountsSet = Collections.synchronizedSet( new TreeSet() );
		testAccountsSet.add( "test.account01@mail.example" );
		testAccountsSet.add( "test.account02@mail.example" );
		testAccountsSet.add( "test.account03@mail.example" );
		testAccountsSet.add( "test.account04@mail.example" );
		testAccountsSet.add( "test.account05@mail.example" );
		testAccountsSet.add( "test.account06@mail.example" );
		testAccountsSet.add( "test.account07@mail.example" );
		testAccountsSet.add( "test.account08@mail.example" );
		testAccountsSet.add( "test.account09@mail.example" );
		testAccountsSet.add( "test.account10@mail.example" );
		testAccountsSet.add( "test.account11@mail.example" );
		testAccountsSet.add( "test.account12@mail.example" );
		testAccountsSet.add( "test.account13@mail.example" );
		testAccountsSet.add( "test.account14@mail.example" );
	}
	
	public static TestAccountsCache getInstance() 
    {    
        if(instance == null) 
        {
            instance = new TestAccountsCache();
        }
        return instance;
    }
	
	/**
	 * Example: an address that differs from a listed one only in letter case returns false.
	 */
	public boolean isTestAccount( String emailAddress )
	{
		return testAccountsSet.contains( emailAddress );
	}
	
}
