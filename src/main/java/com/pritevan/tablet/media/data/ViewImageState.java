/*
 * Empty abstract base that makes every subclass Serializable.
 */
package com.pritevan.tablet.media.data;

import java.io.Serializable;

public abstract class ViewImageState implements Serializable
{
	private static final long serialVersionUID = 1L;
}
