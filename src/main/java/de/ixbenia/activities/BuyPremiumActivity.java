package de.ixbenia.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import de.ixbenia.R;
import de.ixbenia.utils.Billing;
import de.ixbenia.views.ExtendedAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop: lists the products of {@link Billing} with their texts; choosing one starts its
 * purchase through the store. Where the device has no store billing, Billing answers with a failure.
 */
public class BuyPremiumActivity extends BaseBillingActivity {

    private static final String TAG = "BuyPremiumActivity";
    private static final String KEY_TITLE = "title";
    private static final String KEY_TEXT = "text";

    /**
     * The rows of the list, in this order.
     */
    private static final Billing.Product[] PRODUCTS = {
            Billing.Product.Premium, Billing.Product.PremiumBundle, Billing.Product.Wanderreitkarte};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.timeline_menue_shop);

        List<Map<String, String>> rows = new ArrayList<>();
        addRow(rows, R.string.shop_premium_title, R.string.shop_premium_text);
        addRow(rows, R.string.shop_premium_bundle_title, R.string.shop_premium_bundle_text);
        addRow(rows, R.string.maps_download_list_item_wanderreitkarte_title, R.string.shop_wanderreitkarte_text);

        ListView listView = new ListView(this);
        listView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{KEY_TITLE, KEY_TEXT}, new int[]{android.R.id.text1, android.R.id.text2}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                buy(PRODUCTS[position]);
            }
        });
        setContentView(listView);
    }

    private void addRow(List<Map<String, String>> rows, int titleRes, int textRes) {
        Map<String, String> row = new HashMap<>();
        row.put(KEY_TITLE, getString(titleRes));
        row.put(KEY_TEXT, getString(textRes));
        rows.add(row);
    }

    private void buy(Billing.Product product) {
        Billing.BillingRequestListener listener = new Billing.BillingRequestListener() {
            @Override
            public void onSucess(Billing.BillingRequest req) {
                Toast.makeText(BuyPremiumActivity.this, R.string.shop_purchase_thanks, Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onFailure(Billing.BillingRequest req, int errorCode) {
                Log.w(TAG, "Purchase failed: " + errorCode);
                showAlert(R.string.alert_dialog_error_title, R.string.shop_purchase_failed);
            }
        };

        Billing billing = Billing.getInstance();
        switch (product) {
            case Premium:
                billing.purchasePremium(this, listener);
                break;
            case PremiumBundle:
                billing.purchasePremiumBundle(this, listener);
                break;
            case Wanderreitkarte:
                billing.purchaseWanderreitkarte(this, listener);
                break;
        }
    }

    private void showAlert(int titleRes, int textRes) {
        ExtendedAlertDialog.alert(this, getString(titleRes), getString(textRes),
                new ExtendedAlertDialog.Button(getString(R.string.alert_dialog_ok_button), (dialog, which) -> dialog.dismiss()),
                null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
