/*
 * Checked exception that offers only the implicit no-argument constructor, so it carries no
 * message.
 */
package com.pritevan.tablet.exceptions;

public class UserNotLoggedInException extends Exception {

	private static final long serialVersionUID = 1L;

}
