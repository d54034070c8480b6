/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.pritevan.tablet.common.cache;

public abstract class ExternalFilesDirCacheManager$$ExternalSyntheticApiModelOutline0 {}
