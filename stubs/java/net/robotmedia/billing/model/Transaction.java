// Stand-in for the Android Market in-app billing library (net.robotmedia.billing, served by no
// registry); it answers unpaid. Only the members the project calls.
package net.robotmedia.billing.model;

/**
 * Stand-in for the in-app billing library's transaction (no Market billing service here).
 */
public class Transaction {

	/**
	 * The state of a purchase.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELLED, REFUNDED
	}
}
