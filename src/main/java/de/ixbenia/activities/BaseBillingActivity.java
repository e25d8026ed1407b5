package de.ixbenia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;

import de.ixbenia.utils.Billing;

/**
 * Screen that holds a {@link BillingProcessor} for its lifetime, created through {@link Billing},
 * so purchases can be started from it and their results reach Billing. Started on its own with the
 * action {@link #ACTION_INVISIBLE}, it stays hidden and only serves a running billing request.
 */
public class BaseBillingActivity extends BaseFragmentActivity {

    private static final String TAG = "BaseBillingActivity";

    /**
     * Set by Billing on requests that need a billing connection but no screen.
     */
    public static final String ACTION_INVISIBLE = "de.ixbenia.action.INVISIBLE";

    private BillingProcessor mBillingProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ACTION_INVISIBLE.equals(getIntent().getAction())) {
            setVisible(false);
        }
        // Without the store's billing service there is no processor, and Billing's requests fail.
        if (BillingProcessor.isIabServiceAvailable(this)) {
            mBillingProcessor = Billing.getInstance().createBillingProcessor(this);
        }
    }

    /**
     * The processor of this screen, null where the device has no store billing service.
     */
    public BillingProcessor getBillingProcessor() {
        return mBillingProcessor;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase flow answers here; the processor checks and hands it on to Billing.
        if (mBillingProcessor == null || !mBillingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "Releasing billing processor.");
        Billing.getInstance().destroyBillingProcessor(mBillingProcessor);
        mBillingProcessor = null;
        super.onDestroy();
    }
}
