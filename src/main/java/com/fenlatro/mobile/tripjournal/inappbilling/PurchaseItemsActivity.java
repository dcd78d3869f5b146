/*
 * Shows the in-app purchase screen: the remaining trip count and three buy buttons that each ask
 * the shared InappBillingManager to purchase one catalog item. finishViewUpdate binds the views
 * and listeners, builds an anonymous billing observer and registers it with the manager; onDestroy
 * unregisters that same observer. The observer's callbacks refresh the count, switch the buttons
 * on or off, or open an error screen. onResume repeats the support check and the count refresh
 * each time the screen comes back. A trip count equal to Integer.MAX_VALUE counts as unlimited,
 * and then all buy buttons are disabled.
 */
package com.fenlatro.mobile.tripjournal.inappbilling;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenlatro.mobile.tripjournal.TripJournalApplication;
import com.fenlatro.mobile.tripjournal.common.BaseActivity;
import com.fenlatro.mobile.tripjournal.common.ErrorMessageActivity;
import com.fenlatro.mobile.tripjournal.common.IntentFactory;
import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.NavigationDecorator;
import com.fenlatro.mobile.tripjournal.common.NetworkUtils;
import com.fenlatro.mobile.tripjournallite.R;

import java.text.MessageFormat;

import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.helper.AbstractBillingObserver;
import net.robotmedia.billing.model.Transaction;

/**
 * In App Purchasing activity. Allows the purchase of 3 or 12 trips items or unlimited trips.
 */
public class PurchaseItemsActivity extends BaseActivity {
    private static final String TAG = "PurchaseItemActivity";

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog; onCreateDialog returns null
     * for any other id.
     */
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

    private TextView remainingTrips;
    private Button firstBuyButton;
    private Button secondBuyButton;
    private Button thirdBuyButton;
    private TextView firstItemValue;
    private TextView secondItemValue;

    private InappBillingManager inappBillingManager;
    private AbstractBillingObserver mBillingObserver;

    @Override
    protected void finishViewUpdate(Bundle savedInstanceState) {
        inappBillingManager = TripJournalApplication.getInappBillingManagerInstance();
        initViews();
        setClickListeners();

        // initObserver must run before register, because mBillingObserver is null until it has
        // been built.
        initObserver();
        inappBillingManager.register(mBillingObserver);
    }

    /**
     * Checks whether in-app purchase is supported on the device
     */
    private void checkBillingSupported() {
        // This path only disables the buttons. They are enabled again only when the observer
        // receives onBillingChecked(true).
        if (!inappBillingManager.isBillingAllowed()) {
            showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            enableBuyButtons(false);
        }
    }

    /**
     * Initializes a {@link AbstractBillingObserver} in order to get notifications from the {@link InappBillingManager}
     * about the in-app payment process.
     */
    private void initObserver() {
        mBillingObserver = new AbstractBillingObserver(getApplicationContext()) {

            @Override
            public void onBillingChecked(boolean supported) {
                // When billing is not supported, the dialog is shown but the buttons are left in
                // whatever state they already had.
                if (supported) {
                    enableBuyButtons(true);
                } else {
                    showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                }
            }

            @Override
            public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
                // Any purchase state change reloads the count first, then disables the buttons if
                // the new count is the unlimited sentinel.
                setNoAvailableTrips();
                updateOwnedItems();
            }

            @Override
            public void onRequestResponse(String itemId, BillingRequest.ResponseCode response) {
                LoggingUtil.d(TAG, "onRequestResponse() in activity; Response code: " + response.toString());
                // Only RESULT_SERVICE_UNAVAILABLE leads to an action; every other response code is
                // just logged.
                switch (response) {
                    case RESULT_SERVICE_UNAVAILABLE:
                        showErrorDialog();
                        break;
                }
            }

            @Override
            public void onTransactionsRestored() {
                // Nothing to do
            }
        };
    }

    /**
     * Shows the "Service unavailable" dialog window.
     */
    private void showErrorDialog() {
        Intent intent = IntentFactory.getInstance().createIntent(this, IntentFactory.ERROR_MESSAGE_ACTIVITY);
        // The extra carries the string resource id as an int, not the resolved text, so the
        // receiving activity has to look it up.
        intent.putExtra(ErrorMessageActivity.MESSAGE_KEY, R.string.billing_service_unavailable);
        startActivity(intent);
    }

    /**
     * Initializes the views and their values.
     */
    private void initViews() {
        remainingTrips = (TextView) findViewById(R.id.no_available_trips);
        firstBuyButton = (Button) findViewById(R.id.first_item_buy_button);
        secondBuyButton = (Button) findViewById(R.id.second_item_buy_button);
        thirdBuyButton = (Button) findViewById(R.id.third_item_buy_button);

        firstItemValue = (TextView) findViewById(R.id.item_1_value);
        firstItemValue.setText(CatalogEntry.Catalog.CatalogValue.THREE.getValue());
        secondItemValue = (TextView) findViewById(R.id.item_2_value);
        secondItemValue.setText(CatalogEntry.Catalog.CatalogValue.TWELVE.getValue());
    }

    /**
     * Sets the views click listeners to initiate the purchase.
     */
    private void setClickListeners() {
        firstBuyButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The purchase request goes to the manager only when the network check returns
                // true; otherwise the click does nothing here.
                if (NetworkUtils.isNetworkAvailable(PurchaseItemsActivity.this, true)) {
                    inappBillingManager.purchaseItem(CatalogEntry.Catalog.THREE.getItemId());
                }
            }
        });

        secondBuyButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(PurchaseItemsActivity.this, true)) {
                    inappBillingManager.purchaseItem(CatalogEntry.Catalog.TWELVE.getItemId());
                }
            }
        });

        thirdBuyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (NetworkUtils.isNetworkAvailable(PurchaseItemsActivity.this, true)) {
                    inappBillingManager.purchaseItem(CatalogEntry.Catalog.UNLIMITED.getItemId());
                }
            }
        });

    }

    /**
     * Creates a dialog with the specified title and message and a button for dismissing
     * the dialog.
     *
     * @param titleId   the id of the title string resource
     * @param messageId the id of the message string resource
     * @return a new {@link android.app.Dialog}
     */
    private Dialog createDialog(int titleId, int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // setCancelable(false) keeps the back key from closing the dialog, so the OK button, with
        // its null listener, is the only way to dismiss it.
        builder.setTitle(titleId).setIcon(android.R.drawable.stat_sys_warning).setMessage(messageId)
                .setCancelable(false).setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The order matters: the support check may disable the buttons, then the label is
        // refreshed, then updateOwnedItems disables them again if trips are unlimited.
        checkBillingSupported();
        setNoAvailableTrips();
        updateOwnedItems();
    }

    private void setNoAvailableTrips() {
        int noTripsAvailable = inappBillingManager.getNumberOfAllowedTrips();
        // Integer.MAX_VALUE is the unlimited sentinel; NewTripCreationDispatcher sets it through
        // adjustNumberOfTrip for a licensed full application.
        boolean hasUnlimitedTrips = (noTripsAvailable == Integer.MAX_VALUE) ? true : false;

        String textToFormat;
        String value = hasUnlimitedTrips ? "Unlimited" : String.valueOf(noTripsAvailable);
        // The chosen resource is used as a MessageFormat pattern whose {0} receives the bold
        // value. For example, a count of 5 becomes "5" wrapped in bold font tags, is put into the
        // pattern, and is then rendered by Html.fromHtml.
        String text = hasUnlimitedTrips ? getString(R.string.unlimited_no_trips) : getString(R.string.remaining_no_trips);

        textToFormat = "<b><font color=\"#af2e05\">" + value + "</font></b>";
        remainingTrips.setText(Html.fromHtml(MessageFormat.format(text, textToFormat)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the instance that finishViewUpdate registered, so the manager stops calling
        // back into this destroyed activity.
        inappBillingManager.unregister(mBillingObserver);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
        LoggingUtil.d(TAG, "onPurchaseStateChanged() itemId: " + itemId);

        // Unlike the observer callback, this method does not refresh the remaining-trips label; it
        // only re-evaluates the unlimited case.
        updateOwnedItems();
    }

    public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {

    }

    private void updateOwnedItems() {
        // The buttons are only ever disabled here; a count below the sentinel leaves their current
        // state unchanged.
        boolean hasUnlimitedTrips = inappBillingManager.getNumberOfAllowedTrips() == Integer.MAX_VALUE ? true : false;
        if (hasUnlimitedTrips) {
            enableBuyButtons(false);
        }

    }

    /**
     * All three buttons always share one enabled state.
     */
    private void enableBuyButtons(boolean enable) {
        firstBuyButton.setEnabled(enable);
        secondBuyButton.setEnabled(enable);
        thirdBuyButton.setEnabled(enable);

    }

    @Override
    protected NavigationDecorator getNavigationDecorator() {
        return new NavigationDecorator(getString(R.string.buy_trips_title), null);
    }

    @Override
    protected int getContentViewId() {
        return R.layout.purchase_items;
    }

    @Override
    protected int getLayoutId() {
        return R.id.purchase_items_layout;
    }

    @Override
    protected int[] getBackgrounds() {
        return new int[]{R.drawable.book_background_left, R.drawable.book_background_right};
    }

}
