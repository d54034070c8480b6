package com.pritevan.library.ui;

/**
 * custom item for ContextMenuList
 */
public abstract class ContextMenuItem {

}
