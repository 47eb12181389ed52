/*
 * Shows or hides a product's cart controls and fills its two price labels. createView only makes
 * the prices container visible. bindView shows the action button when the settings mark the item
 * as buyable and the prices object has an entry for the selected currency. It then fills the
 * labels from the first original_price entry, or hides the container when there is none. Each step
 * sits in its own try, so a failure in one step is logged and the later steps still run.
 */
package com.zentetix.miacore.components.viewmodels;

import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MIAProductCartViewModel extends MIABaseViewModel{


    @Override
    public View createView(View item_view, JSONObject mOptions, JSONObject mSettings)
    {

        try{

            item_view.findViewById(R.id.prices_container).setVisibility(View.VISIBLE);
        }catch (Exception e)
        {
            e.printStackTrace();

        }

        return item_view;

    }



    @Override
    public void bindView(View view, JSONObject mOptions, JSONObject mData, JSONArray styles, JSONArray bindings)
    {
        boolean isCurrentlyPurchasable = false;
        boolean isCurrencyAvailable = false;
        try{
            // Only the string "1" (any case) counts as buyable; a missing settings object throws,
            // is caught, and leaves the flag false.
            isCurrentlyPurchasable = mData.optJSONObject("settings").optString("is_buyable").equalsIgnoreCase("1");
        }catch (Exception e)
        {
            e.printStackTrace();

        }

        try{
            // True only when prices has a key equal to the selected currency, for example "EUR"
            // with prices {"EUR": ...}; otherwise the button stays hidden.
            isCurrencyAvailable =  mData.optJSONObject("prices").has(mData.optJSONObject("settings").optString("selected_currency"));

        }catch (Exception e)
        {
            e.printStackTrace();
        }

        try{
            view.findViewById(R.id.actionButton).setVisibility((isCurrentlyPurchasable && isCurrencyAvailable) ? View.VISIBLE :  View.GONE);
        }catch (Exception e)
        {
            e.printStackTrace();

        }

        if(mData!=null && mData.has("original_price"))
        {
            try
            {

                // original_price must be an array whose first element holds value, currency and
                // percentage; if any is missing, the step throws and the labels keep their earlier
                // text.
                JSONObject prices =  mData.optJSONArray("original_price").optJSONObject(0);


                // For example, value 19.99 with currency "usd" gives " 19.99 $ ", while an
                // unlisted code gives " 19.99  " with no symbol.
                String priceLabel1 = " " +prices.get("value").toString() +" "+  (prices.get("currency").toString().equalsIgnoreCase("EUR") ? "€"  : (prices.get("currency").toString().equalsIgnoreCase("USD") ? "$" :  (prices.get("currency").toString().equalsIgnoreCase("GBP") ? "£" :  (prices.get("currency").toString().equalsIgnoreCase("NOK") ? "kr" :  ( prices.get("currency").toString().equalsIgnoreCase("RON")  ?  "L" : ( prices.get("currency").toString().equalsIgnoreCase("WON") ?  "₩" : ( prices.get("currency").toString().equalsIgnoreCase("CHF") ?  "Fr." : "" ) ) )   )    )))   +" ";
                // The cast cuts off the fraction, so a percentage of "25.7" shows as "- 25 %".
                String priceLabel2 = "- "+(int)Float.parseFloat( prices.get("percentage").toString())  +" %";
                ((TextView) view.findViewById(R.id.priceLabel1)).setText(priceLabel1);
                ((TextView) view.findViewById(R.id.priceLabel2)).setText(priceLabel2);
                view.findViewById(R.id.prices_container).setVisibility(View.VISIBLE);

            }catch (Exception e)
            {
                e.printStackTrace();
            }


        }else
        {
            try{

                view.findViewById(R.id.prices_container).setVisibility(View.GONE);


            }catch (Exception e)
            {
                e.printStackTrace();

            }
        }

    }


}
