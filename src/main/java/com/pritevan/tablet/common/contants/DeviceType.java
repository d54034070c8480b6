/*
 * Two device kinds, phone and tablet.
 */
package com.pritevan.tablet.common.contants;

public enum DeviceType {

	PHONE, TABLET
}
