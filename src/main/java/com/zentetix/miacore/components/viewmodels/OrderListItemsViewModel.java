/*
 * Binds an order row's status badge; createView returns the view as it is, so all the work happens
 * in bindView. bindView takes style and label from order_status in the data and looks up the
 * colour for that style in the options' status_colors. It then tints the status card, sets the
 * label and shows the card.
 */
package com.zentetix.miacore.components.viewmodels;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.utils.CardViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderListItemsViewModel extends MIABaseViewModel{


        @Override
        public View createView(View item_view, JSONObject mOptions, JSONObject mSettings)
        {

            return item_view;

        }



    @Override
    public void bindView(View item_view, JSONObject mOptions, JSONObject mData, JSONArray styles, JSONArray bindings)
    {
        // A missing object anywhere in the path throws here and is swallowed, with the status
        // box hidden.
        try{
        String  order_status = mData.optJSONObject("order_status").optString("style");
        String  order_string = mData.optJSONObject("order_status").optString("label");

        if(  order_status  !=  null && order_string  != null )
        {

            // The style string is the key into status_colors, so each status style needs its own
            // entry there.
            String color =  mOptions.optJSONObject("status_colors").optString(order_status);
            if(color  !=  null)
            {

                CardView box                        =  (CardView)item_view.findViewById(R.id.statusBox);
                // The corner radius is adjusted before the colour is set, so the card is ready
                // when it is shown.
                CardViewUtils.fixCardViewRadiusOnPreLollipop(box);
                TextView status                     =  (TextView)item_view.findViewById(R.id.statusLabel);
                if(box  !=  null && status != null )
                {
                    // If ColorParser throws on the configured string, the catch below hides the
                    // box.
                    box.setCardBackgroundColor(ColorParser.parseColor(color));
                    status.setText(order_string);
                    // VISIBLE is set only here; the catch is the only place in this method that
                    // hides the box again.
                    box.setVisibility(View.VISIBLE);
                }

            }
        }

    }catch (Exception e)
    {
        e.printStackTrace();
        // A row without a status shows none, rather than the status of the row it was before.
        if (item_view.findViewById(R.id.statusBox) != null) item_view.findViewById(R.id.statusBox).setVisibility(View.GONE);
    }


    }

}
