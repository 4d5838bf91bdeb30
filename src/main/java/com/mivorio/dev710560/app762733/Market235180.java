/*
 * Opens the store page named in a string resource, picking the store through MarketUtils checks.
 * Each branch passes MarketUtils.openLink a primary URI and a web fallback.
 */
package com.mivorio.dev710560.app762733;

import android.content.Context;
import android.widget.Toast;

public class Market235180 {
    public void runIntent(final Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market235180_sublink);
        if (MarketUtils.isAmazonMarket()) {
            String amazonAppLink = MarketUtils.toAmazonLink(link);
            // An empty converted name cannot form a store address, so a toast is shown instead.
            if (amazonAppLink.length() > 0) {
                MarketUtils.openLink(context, "amzn://apps/" + amazonAppLink, "http://www.amazon.com/gp/mas/dl/" + amazonAppLink);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isOtherMarket()) {
            String winStoreLink = MarketUtils.getOtherMarketLink(context, link);
            // A null or empty address for the other store returns without any message.
            if (winStoreLink == null || winStoreLink.equals("")) {
                return;
            }
            MarketUtils.openLink(context, winStoreLink, winStoreLink);
        } else {
            // The market: URI is primary. The web fallback uses the http apps path for details?
            // and developer?, the https apps path for dev?, and the store root for anything else.
            MarketUtils.openLink(context, "market://" + link, link.startsWith("details?") || link
                    .startsWith("developer?")
                    ? "http://play.google.com/store/apps/" + link
                    : link.startsWith("dev?")
                            ? "https://play.google.com/store/apps/" + link
                            : "http://play.google.com/store/" + link);
        }
    }
}
