// Stand-in for the Android Market in-app billing library (net.robotmedia.billing, served by no
// registry); it answers unpaid. Only the members the project calls.
package net.robotmedia.billing;

/**
 * Stand-in for the in-app billing library's request (no Market billing service here): only the
 * response codes.
 */
public class BillingRequest {

	/**
	 * The answers to a billing request.
	 */
	public enum ResponseCode {
		RESULT_SERVICE_UNAVAILABLE, RESULT_ITEM_UNAVAILABLE
	}
}
