/*
 * Checked exception whose only constructor requires a detail message.
 */
package com.pritevan.tablet.exceptions;

public class InvalidJsonException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidJsonException(String message){
        super(message);
    }
    
}
