/*
 * Checked exception with no behaviour of its own, built from a message, a message with a cause, or
 * nothing.
 */
package com.pritevan.tablet.exceptions;

public class InternetConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public InternetConnectionException(String message){
		super(message);
	}
	
	public InternetConnectionException(String message, Throwable throwable){
		super(message, throwable);
	}

    public InternetConnectionException(){
        super();
    }
	
}
