/*
 * Receives the answer to BillingManager.querySubscriptions. On success, each SkuDetails is
 * appended to skuDetailsList, which launchPurchase and launchUpgrade later search by SKU id, and
 * its price fills the matching tier label. On failure, the query is retried through the handler.
 */
package app.billing;

import app.activities.handlers.PremiumListenerStub;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.privevex.activities.Premium_Activity;

import java.util.List;

/**
 * Stores the queried subscription SKU details and writes their prices into the Premium
 * Activity tier labels; on failure the pending billing callbacks are run again.
 */
public final class SkuDetailsListener implements SkuDetailsResponseListener {
    public final BillingManager billing;

    public SkuDetailsListener(BillingManager billing) {
        this.billing = billing;
    }

    public final void onSkuDetailsResponse(BillingResult result, List list) {
        if (result.getResponseCode() == 0 && list != null) {
            // Details are appended, never replaced, so repeated successful queries leave
            // duplicates. The purchase lookups take the first match.
            for (Object sku: list) {
                SkuDetails details = (SkuDetails) sku;
                billing.skuDetailsList.add(details);
                BillingManager.SkuCallback callback = billing.billingCallback;
                String skuId = details.getSku();
                String price = details.getPrice();
                details.getOriginalPrice();
                // billingCallback must be a PremiumListenerStub whose activity holds the seven
                // price labels. SKU ids other than tier1 to tier7 are stored but shown nowhere.
                Premium_Activity activity = ((PremiumListenerStub) callback).activity;
                switch (skuId) {
                    case "tier1":
                        activity.tier1PriceText.setText(price);
                        break;
                    case "tier2":
                        activity.tier2PriceText.setText(price);
                        break;
                    case "tier3":
                        activity.tier3PriceText.setText(price);
                        break;
                    case "tier4":
                        activity.tier4PriceText.setText(price);
                        break;
                    case "tier5":
                        activity.tier5PriceText.setText(price);
                        break;
                    case "tier6":
                        activity.tier6PriceText.setText(price);
                        break;
                    case "tier7":
                        activity.tier7PriceText.setText(price);
                        break;
                    default:
                        break;
                }
            }
            // This is cleared only after the whole list, so PendingCallbackRunner stops
            // re-requesting prices.
            billing.billingCallback = null;
        }
        else{
            // retries the pending billing callbacks
            billing.handler.removeCallbacksAndMessages(null);
            billing.handler.postDelayed(new PendingCallbackRunner(billing), 100L);
        }
    }
}
