package com.fenlatro.mobile.email;

/**
 * Hands the trip archive (.tjz) mail to the phone's mail application, as PhoneMailService does
 * for any message.
 */
public class PhoneMailServiceTripExport extends PhoneMailService {
}
