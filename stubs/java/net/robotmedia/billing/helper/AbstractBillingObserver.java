// Stand-in for the Android Market in-app billing library (net.robotmedia.billing, served by no
// registry); it answers unpaid. Only the members the project calls.
package net.robotmedia.billing.helper;

import android.content.Context;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.model.Transaction;

/**
 * Stand-in for the in-app billing library's observer (no Market billing service here): receives the
 * answers of the billing controller.
 */
public abstract class AbstractBillingObserver {

	public AbstractBillingObserver(Context context) {
	}

	/**
	 * Called with the answer to checkBillingSupported.
	 */
	public abstract void onBillingChecked(boolean supported);

	/**
	 * Called when the purchase state of an item changes.
	 */
	public abstract void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

	/**
	 * Called with the answer to a purchase request.
	 */
	public abstract void onRequestResponse(String itemId, BillingRequest.ResponseCode response);

	/**
	 * Called once the transactions are restored.
	 */
	public abstract void onTransactionsRestored();
}
