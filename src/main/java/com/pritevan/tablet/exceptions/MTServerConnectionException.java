/*
 * Checked exception with no behaviour of its own, built from a message, a message with a cause, or
 * nothing.
 */
package com.pritevan.tablet.exceptions;

public class MTServerConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public MTServerConnectionException(String message){
		super(message);
	}
	
	public MTServerConnectionException(String message, Throwable throwable){
		super(message, throwable);
	}

    public MTServerConnectionException(){
        super();
    }
	
}
