/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.pritevan.library.data;

public interface IQuickReplyMessageItem {
}
