/*
 * Each constant's toString() is used as a column name of the contacts table.
 */
package com.pritevan.tablet.contacts.db;

public enum ContactTableColumns {
    CONTACTID, CONTACTNAME, PHONENUMBER, PHONENUMBERCLEAN, PHONENUMTYPE, PHOTOURL
}
