// Stand-in for the Android Market in-app billing library (net.robotmedia.billing, served by no
// registry); it answers unpaid. Only the members the project calls.
package net.robotmedia.billing;

import android.content.Context;

import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the in-app billing library's controller (no Market billing service here). It answers
 * unpaid: billing is supported, every purchase request is answered with a response that is not a
 * purchase, and there are no transactions. Observers are answered at once.
 */
public class BillingController {

	private static final List<AbstractBillingObserver> OBSERVERS = new ArrayList<AbstractBillingObserver>();

	/**
	 * Adds an observer of the billing answers.
	 */
	public static synchronized void registerObserver(AbstractBillingObserver observer) {
		OBSERVERS.add(observer);
	}

	/**
	 * Removes an observer.
	 */
	public static synchronized void unregisterObserver(AbstractBillingObserver observer) {
		OBSERVERS.remove(observer);
	}

	private static synchronized List<AbstractBillingObserver> observers() {
		return new ArrayList<AbstractBillingObserver>(OBSERVERS);
	}

	/**
	 * Answers that billing is supported.
	 */
	public static void checkBillingSupported(Context context) {
		for (AbstractBillingObserver observer : observers()) {
			observer.onBillingChecked(true);
		}
	}

	/**
	 * Answers that the item is not available: nothing is sold here.
	 */
	public static void requestPurchase(Context context, String itemId, boolean confirm) {
		for (AbstractBillingObserver observer : observers()) {
			observer.onRequestResponse(itemId, BillingRequest.ResponseCode.RESULT_ITEM_UNAVAILABLE);
		}
	}

	/**
	 * Restores the transactions (there are none) and tells the observers.
	 */
	public static void restoreTransactions(Context context) {
		for (AbstractBillingObserver observer : observers()) {
			observer.onTransactionsRestored();
		}
	}

	/**
	 * The transactions: none.
	 */
	public static List<Transaction> getTransactions(Context context) {
		return new ArrayList<Transaction>();
	}

	/**
	 * The transactions of an item: none.
	 */
	public static List<Transaction> getTransactions(Context context, String itemId) {
		return new ArrayList<Transaction>();
	}
}
