/*
 * Two sources a contact can come from: the address book or manual entry.
 */
package com.fenlatro.mobile.tripjournal.emailexport.contacts;

public enum ContactType {
	ADDRESS_BOOK,
	MANUAL;
}
