/*
 * Runs in-app purchases through a BillingProcessor and mirrors what the user owns into the current
 * User, saving with UserManager.update and pushing to the server with UserManager.updateUser. The
 * singleton is the handler of every processor made by createBillingProcessor, and it forwards each
 * library callback to the one pending BillingRequest in billingRequest. purchase and hasProduct
 * install such a request and run its onBillingInitialized at once if the processor is already
 * initialized; otherwise the library's own callback starts it. A new request replaces any pending
 * one, and a finished request clears the field only while it is still current.
 */
package de.ixbenia.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import de.ixbenia.R;
import de.ixbenia.IxbeNia;
import de.ixbenia.activities.BaseBillingActivity;
import de.ixbenia.model.manager.UserManager;
import de.ixbenia.model.user.Profile;
import de.ixbenia.model.user.User;

import java.util.Date;

public class Billing implements BillingProcessor.IBillingHandler {

    protected static final String TAG = "Billing";
    /**
     * Created lazily by getInstance, with no synchronization.
     */
    private static Billing mSingleton;

    /**
     * Chooses which post-purchase steps purchase runs for a product id.
     */
    public enum Product {Premium, PremiumBundle, Wanderreitkarte}

    /**
     * One pending billing operation. As an inner class, its subclasses read and clear the
     * enclosing Billing's billingRequest and call its user helpers. Each subclass defines its own
     * onBillingError and onBillingInitialized.
     */
    public abstract class BillingRequest implements BillingProcessor.IBillingHandler {

        protected final BillingProcessor billing;
        protected final Context context;
        protected final BillingRequestListener listener;
        /**
         * Set only by the constructor taking a BaseBillingActivity; the Context constructors leave
         * it null.
         */
        protected BaseBillingActivity activity;
        protected final String product;

        /**
         * Delegates with invisible set to true, so it also launches BaseBillingActivity.
         */
        public BillingRequest(Context context, BillingProcessor billing, BillingRequestListener listener, final String product) {
            this(context, billing, listener, product, true);
        }

        /**
         * Launches nothing; the given activity is the one the purchase flow later runs in.
         */
        public BillingRequest(BaseBillingActivity activity, BillingProcessor billing, BillingRequestListener listener, final String product) {
            this.billing = billing;
            this.context = (Context) activity;
            this.listener = listener;
            this.activity = activity;
            this.product = product;
        }

        /**
         * Starts BaseBillingActivity as a side effect of construction. With a null context, the
         * application context launches it, which Android allows only with FLAG_ACTIVITY_NEW_TASK.
         * The context field keeps the null, because only the parameter is reassigned.
         */
        public BillingRequest(Context context, BillingProcessor billing, BillingRequestListener listener, final String product, boolean invisible) {
            this.billing = billing;
            this.context = context;
            this.listener = listener;
            this.product = product;

            Intent intent;
            if (context == null) {
                context = (Context)IxbeNia.getInstance().getApplicationContext();
                intent = new Intent(context, BaseBillingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent = new Intent(context, BaseBillingActivity.class);
            }
            if (invisible) {
                // invisible only changes the intent's action; nothing about it is stored in the
                // request.
                intent.setAction("de.ixbenia.action.INVISIBLE");
            }
            context.startActivity(intent);
            Log.d(Billing.TAG, String.format("Billing request is created. context: %s, hidden: %s.", context.getClass().getName(), (invisible) ? "yes" : "no"));
        }

        /**
         * Empty defaults, so subclasses override only the callbacks they react to.
         */
        @Override
        public void onProductPurchased(String productId, TransactionDetails details) {
        }

        @Override
        public void onPurchaseHistoryRestored() {
        }
    }

    /**
     * Reports the result of a request. Early failures pass a null request. This class reports code
     * 101 when no processor is given, there is no connection, the product is not owned, or the
     * refresh in purchaseWanderreitkarte fails.
     */
    public interface BillingRequestListener {

        void onSucess(BillingRequest req);

        void onFailure(BillingRequest req, int errorCode);
    }

    /**
     * Keys from /res/string
     */
    protected String wanderreitkarteSubscriptionId;
    protected String noAdsProductId;
    protected String premiumSubscriptionId;
    protected String premiumSubscriptionBundleId;
    protected String billingKey;
    /**
     * The request that the handler callbacks below forward to, or null when none is pending. Each
     * new request overwrites it, so an older request that is still waiting stops getting
     * callbacks.
     */
    protected BillingRequest billingRequest = null;

    /**
     * Reads the product ids and the billing key from string resources through the application
     * context, so IxbeNia.getInstance must already be available.
     */
    protected Billing() {
        Context context = IxbeNia.getInstance().getApplicationContext();
        noAdsProductId = context.getString(R.string.no_ads_subscription);
        premiumSubscriptionId = context.getString(R.string.premium_subscription);
        premiumSubscriptionBundleId = context.getString(R.string.premium_bundle_subscription);
        billingKey = context.getString(R.string.INAPP_PURCHASE_ID);
        wanderreitkarteSubscriptionId = context.getString(R.string.wanderreitkarte_subscription);

    }

    public static Billing getInstance() {
        if (mSingleton == null) {
            mSingleton = new Billing();
        }
        return mSingleton;
    }

    /**
     * Passing this singleton as the handler is what routes the processor's callbacks into
     * billingRequest.
     */
    public BillingProcessor createBillingProcessor(BaseBillingActivity activity) {
        return new BillingProcessor(activity, billingKey, this);
    }

    /**
     * Null is ignored, so this can be called whether or not a processor was made.
     */
    public void destroyBillingProcessor(BillingProcessor billing) {
        if (billing != null) {
            billing.release();
        }
    }

    //currently no ads is a virtual product
    // TODO: Update in case it becomes an actual one
    protected void setCurrentUserHasNoAds(boolean hasNoAds) {
        User currentUser = UserManager.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        // TODO: do user update here
    }

    /**
     * hasPremium is called for its side effect: it rewrites the stored premium status from the
     * expiration date. Its boolean result is not used.
     */
    public void restorePurchases(Context context) {
        Log.i(TAG, "Restoring user purchases.");

        hasPremium();
        restoreWanderreitkarteSubscriptionData();
    }

    /**
     * listener must not be null. Without a processor, listener gets failure 101 with a null
     * request and nothing is installed.
     */
    protected void purchase(final BaseBillingActivity activity, final String product, final Product productType, final BillingRequestListener listener) {
        final BillingProcessor billing = activity.getBillingProcessor();

        if (billing == null) {
            listener.onFailure(null, 101);
            return;
        }

        // Replaces any pending request. This anonymous request captures billing, activity, product
        // and productType for its callbacks.
        this.billingRequest = new BillingRequest(activity, billing, listener, product) {

            @Override
            public void onProductPurchased(final String productId, TransactionDetails details) {
                Log.i(Billing.TAG, String.format("Product %s has been purchased.", productId));
                // Premium marks the user premium. PremiumBundle does that and also sets up map
                // subscription data. Wanderreitkarte sets up only the map data. Each branch then
                // consumes the purchase.
                if (productType == Product.Premium) {
                    setCurrentUserPremium(true);
                    billing.consumePurchase(productId);
                }
                if (productType == Product.PremiumBundle) {
                    setCurrentUserPremium(true);
                    generateWanderreitkarteSubscriptionData(details);
                    // Consume product so the user can buy it again
                    billing.consumePurchase(productId);
                }

                if (productType == Product.Wanderreitkarte) {
                    generateWanderreitkarteSubscriptionData(details);
                    // Consume product so the user can buy it again
                    billing.consumePurchase(productId);
                }

                // The listener hears of success only after the local updates above. The identity
                // check stops this request from clearing a newer request that replaced it.
                listener.onSucess(this);
                if (billingRequest == this) {
                    billingRequest = null;
                }
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                Log.e(Billing.TAG, String.format("Could not purchase product. (%d, %s)", errorCode, error));

                // True only for the static test product with error code 102.
                boolean sitReplayWorkaround = ("android.test.purchased".equals(product) && (errorCode == 102));

                // Workaround for static test purchases: on this error, the purchase
                // of the static test product is retried.
                if (sitReplayWorkaround) {
                    Log.w(Billing.TAG, "Trying workaround for a bug in static purchases.");
                    // In this case the listener is not told of the failure; the test product is
                    // bought again instead.
                    billing.purchase(activity, "android.test.purchased");
                } else {
                    listener.onFailure(this, errorCode);
                }
                if (billingRequest == this) {
                    billingRequest = null;
                }
            }

            @Override
            public void onBillingInitialized() {
                Log.i(Billing.TAG, String.format("Purchasing %s", product));
                // Runs right after construction if the processor is ready, or later when
                // Billing.onBillingInitialized forwards the library callback.
                billing.purchase(activity, product);
            }
        };

        if (billing.isInitialized()) {
            billingRequest.onBillingInitialized();
        }
        // Else, wait until the onBillingInitialized callback happens.

    }

    public void purchasePremium(BaseBillingActivity activity, BillingRequestListener listener) {
        purchase(activity, premiumSubscriptionId, Product.Premium, listener);
    }

    public void purchasePremiumBundle(BaseBillingActivity activity, BillingRequestListener listener) {
        purchase(activity, premiumSubscriptionBundleId, Product.PremiumBundle, listener);
    }

    /**
     * Reports through listener whether the processor sees product as purchased. Creating the
     * request also launches the hidden BaseBillingActivity through the Context constructor.
     */
    public void hasProduct(final Context context, final BillingProcessor billing, final String product, final BillingRequestListener listener) {
        if (billing == null) {
            listener.onFailure(null, 101);
            return;
        }

        billingRequest = new BillingRequest(context, billing, listener, product) {

            @Override
            public void onBillingError(int errorCode, Throwable error) {
                listener.onFailure(this, errorCode);
                Log.e(Billing.TAG, String.format("Could not determine if user has product %s.", product));
                if (billingRequest == this) {
                    billingRequest = null;
                }
            }

            @Override
            public void onBillingInitialized() {
                boolean hasProduct = billing.isPurchased(product);

                // A product that is not owned is reported as onFailure with 101, the same path as
                // a real billing error.
                if (hasProduct) {
                    listener.onSucess(this);
                    Log.i(Billing.TAG, String.format("User has already purchased product %s.", product));
                } else {
                    listener.onFailure(this, 101);
                    Log.i(Billing.TAG, String.format("User has not yet purchased product %s.", product));
                }

                // activity is set only by the BaseBillingActivity constructor, which this request
                // does not use.
                if (activity != null) {
                    activity.finish();
                }

                if (billingRequest == this) {
                    billingRequest = null;
                }
            }
        };

        if (billing.isInitialized()) {
            billingRequest.onBillingInitialized();
        }
        // Else, wait until the onBillingInitialized callback happens.
    }

    public void hasNoAds(final Context context, final BillingProcessor billing, final BillingRequestListener listener) {
        hasProduct(context, billing, this.noAdsProductId, listener);
    }

    /**
     * Same as isCurrentUserPremium, including its writes to the profile.
     */
    public boolean hasPremium() {
        boolean hasPremium = isCurrentUserPremium();

        return hasPremium;
    }

    /**
     * Derives premium from the profile's expiration date rather than the stored status. It writes
     * the status back (1 premium, 0 not) only when it differs, saving locally and pushing to the
     * server when connected. Example: an expiration of yesterday with stored status 1 gives status
     * 0, a save, and false. A missing user or profile, or any exception, gives false.
     */
    public boolean isCurrentUserPremium() {
        try {
            User currentUser = UserManager.getCurrentUser();

            if (currentUser == null || currentUser.getProfile() == null) {
                return false;
            }

            Profile profile = currentUser.getProfile();

            if (profile.hasPremiumExpirationDate()) {
                Date expirationDate = profile.getPremiumExpirationAsDate();
                Date date = new Date();
                // A current time equal to the expiration date is not after it, so it still counts
                // as premium.
                if (date.after(expirationDate)) {
                    if (profile.getPremiumStatus() != 0) {
                        profile.setPremiumStatus(0);
                        UserManager.update(currentUser);
                        if (IxbeNia.isConnected()){
                            UserManager.updateUser(null);
                        }
                    }
                    return false;
                } else {
                    if (profile.getPremiumStatus() != 1) {
                        profile.setPremiumStatus(1);
                        UserManager.update(currentUser);
                        if (IxbeNia.isConnected()){
                            UserManager.updateUser(null);
                        }
                    }
                    return true;
                }
            } else {    // no expiration date so isn't premium
                if (profile.getPremiumStatus() != 0) {
                    profile.setPremiumStatus(0);
                    UserManager.update(currentUser);
                    if (IxbeNia.isConnected()){
                        UserManager.updateUser(null);
                    }
                }
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With true, sets status 1, an expiration one year from now and the sync flag. With false,
     * only the status becomes 0 and the expiration date stays, so the next isCurrentUserPremium
     * recomputes the status from that date. Exceptions are logged and swallowed.
     */
    protected void setCurrentUserPremium(boolean premium) {
        try {

            User currentUser = UserManager.getCurrentUser();
            if (currentUser == null || currentUser.getProfile() == null) {
                return;
            }
            Profile profile = currentUser.getProfile();

            profile.setPremiumStatus(premium ? 1 : 0);
            if (premium) {
                // TODO: estimate time from purchase date.
                profile.setPremiumExpirationDate(Utils.addYearsToDate(new Date(), 1));
                profile.setPremiumDataNeedsToBeSynced(true);
            }
            UserManager.update(currentUser);
            // Unlike the other paths, this push runs without checking IxbeNia.isConnected.
            UserManager.updateUser(null, true);
        } catch (Exception e) {
            Log.v("BILLING", e.toString());
        }

    }

    public String getWanderreitkarteSubscriptionId() {
        return this.wanderreitkarteSubscriptionId;
    }


    public void hasPurchasedWanderreitkarte(final Context context, final BillingProcessor billing, final BillingRequestListener listener) {
        hasProduct(context, billing, this.wanderreitkarteSubscriptionId, listener);
    }

    /**
     * Needs a connection; without one, failure 101 is reported at once if listener is not null.
     * The user is first refreshed through UserManager.updateUser, whose result arrives on the main
     * thread in the handler below.
     */
    public void purchaseWanderreitkarte(final BaseBillingActivity activity, final BillingRequestListener listener) {
        if (!IxbeNia.isConnected()) {
            if (listener != null) {
                listener.onFailure(null, 101);
            }
            return;
        }

        final BillingRequestListener requestListener = listener;

        Handler h = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // A message whose what is 200 is taken as success; any other value reports failure
                // 101 and buys nothing.
                if (msg.what == 200) {
                    // A still valid map id means success with a null request and no purchase;
                    // otherwise the normal purchase flow starts.
                    if (hasWanderreitkarte() != null) {
                        if (requestListener != null) {
                            requestListener.onSucess(null);
                        }
                    } else {
                        purchase(activity, wanderreitkarteSubscriptionId, Product.Wanderreitkarte, requestListener);
                    }

                } else {
                    if (requestListener != null) {
                        requestListener.onFailure(null, 101);
                    }
                }
            }
        };

        UserManager.updateUser(h);
    }

    /**
     * Returns the map id only when one is stored and it has an expiration date with
     * daysBetween(today, expiration) of 0 or more. A null id returns null and changes nothing. A
     * missing or passed date also clears the id and date, locally and on the server, before
     * returning null.
     */
    public String hasWanderreitkarte() {
        User currentUser = UserManager.getCurrentUser();

        if (currentUser == null) {
            return null;
        }

        String wanderreitkarteId = currentUser.getWanderreitkarteId();
        if (wanderreitkarteId == null) {
            return null;
        }

        if (currentUser.hasWanderreitkarteIdExpirationDate()){
            Date expirationDate = currentUser.getWanderreitkarteIdExpirationAsDate();
            Date today = new Date();
            if (Utils.daysBetween(today,expirationDate)>=0){
                return wanderreitkarteId;
            }
        }

        setCurrentUserHasNoWanderreitkarte(true);

        return null;
    }

    /**
     * true clears both the id and the date. false keeps the date and clears the id only when there
     * is no date or daysBetween(today, expiration) is below 0. In every case the user is saved,
     * and pushed when connected.
     */
    protected void setCurrentUserHasNoWanderreitkarte(boolean haveToDeleteLocal) {

        User currentUser = UserManager.getCurrentUser();
        if (currentUser == null) {
            return;
        }

        if (haveToDeleteLocal){
            currentUser.setWanderreitkarteId(null);
            currentUser.setWanderreitkarteIdExpirationDate((String)null);
        } else if (currentUser.hasWanderreitkarteIdExpirationDate()) {
            Date expirationDate = currentUser.getWanderreitkarteIdExpirationAsDate();
            Date today = new Date();
            if (Utils.daysBetween(today,expirationDate)<0){
                currentUser.setWanderreitkarteId(null);
            }
        } else {
            currentUser.setWanderreitkarteId(null);
        }
        UserManager.update(currentUser);

        if (IxbeNia.isConnected()) {
            UserManager.updateUser(null);
        }
    }

    /**
     * Sets the map subscription's expiration and saves it, then registers the user for a map id,
     * which is stored when registration succeeds.
     */
    protected void generateWanderreitkarteSubscriptionData(TransactionDetails details) {
        User currentUser = UserManager.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        //TODO: get subscription data and generate one year from there

        Date expirationDate;
        // isCurrentUserPremium may itself rewrite and save the premium status here.
        if (this.isCurrentUserPremium()) {
            if (currentUser.getProfile() != null) {
                Profile profile = currentUser.getProfile();
                if (profile.hasPremiumExpirationDate()) {
                    Date wanderreitExpiration = currentUser.getWanderreitkarteIdExpirationAsDate();
                    // For a premium user with a premium date, the premium expiration is used when
                    // daysBetween(now, current map expiration) is at most 365. Every other case
                    // gets one year from now.
                    if (Utils.daysBetween(new Date(), wanderreitExpiration) <= 365) {
                        expirationDate = profile.getPremiumExpirationAsDate();
                    } else {
                        expirationDate = Utils.addYearsToDate(new Date(), 1);
                    }
                } else {
                    expirationDate = Utils.addYearsToDate(new Date(), 1);
                }
            } else {
                expirationDate = Utils.addYearsToDate(new Date(), 1);
            }
        } else {
            expirationDate = Utils.addYearsToDate(new Date(), 1);
        }

        // The date is saved before registration. If registration fails, the user keeps a date
        // without an id, and restoreWanderreitkarteSubscriptionData registers that user again
        // later.
        currentUser.setWanderreitkarteIdExpirationDate(expirationDate);
        UserManager.update(currentUser);

        MapUtils.registerWandereitkarte(currentUser, new MapUtils.RegisterWanderreitkarteListener() {
            @Override
            public void onSuccess(User currentUser, String wanderreitkarteId) {
                currentUser.setWanderreitkarteId(wanderreitkarteId);
                UserManager.update(currentUser);
                if (IxbeNia.isConnected()) {
                    UserManager.updateUser(null);
                }
            }

            // Registration errors are ignored, and no listener is told.
            @Override
            public void onError() {
            }
        });

    }

    /**
     * Registers for a new map id only when none is stored and the stored expiration date has not
     * passed, meaning daysBetween(today, expiration) is 0 or more. Without a date, nothing
     * happens.
     */
    protected void restoreWanderreitkarteSubscriptionData() {
        User currentUser = UserManager.getCurrentUser();
        if (currentUser == null) {
            return;
        }

        if (currentUser.getWanderreitkarteId() == null) {
            // Register again only if the subscription has an expiration date that has not passed
            if (currentUser.hasWanderreitkarteIdExpirationDate()) {
                Date expirationDate = currentUser.getWanderreitkarteIdExpirationAsDate();
                Date today = new Date();

                if (Utils.daysBetween(today, expirationDate) < 0) {
                   return;
                }
            } else {
                return;
            }

            MapUtils.registerWandereitkarte(currentUser, new MapUtils.RegisterWanderreitkarteListener() {
                @Override
                public void onSuccess(User currentUser, String wanderreitkarteId) {
                    currentUser.setWanderreitkarteId(wanderreitkarteId);
                    UserManager.update(currentUser);
                    if (IxbeNia.isConnected()) {
                        UserManager.updateUser(null);
                    }
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    /**
     * Each of these four callbacks forwards to the pending request; with none pending, the
     * callback is dropped.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        if (this.billingRequest != null) {
            this.billingRequest.onProductPurchased(productId, details);
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        if (this.billingRequest != null) {
            this.billingRequest.onPurchaseHistoryRestored();
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        if (this.billingRequest != null) {
            this.billingRequest.onBillingError(errorCode, error);
        }
    }

    @Override
    public void onBillingInitialized() {
        if (this.billingRequest != null) {
            this.billingRequest.onBillingInitialized();
        }
    }

}
