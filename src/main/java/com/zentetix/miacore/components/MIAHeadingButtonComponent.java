/*
 * Shows a card with a title, a subtitle and a tappable text button. The initial texts come from
 * the component args, and the receptors can replace them later. Each text passes through
 * resolveSquid before display, and a tap fires the button-pressed signal.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.CardViewUtils;
import com.zentetix.miacore.utils.StringUtils;

@Receptors({
        @Receptor({"r_title", "onTitleText"}),
        @Receptor({"r_subtitle", "onSubtitleText"}),
        @Receptor({"r_button_title", "onButtonTitleText"})
})
@Signals({
        @Signal({"s_button_pressed", "onButtonPressed"})
})
public class MIAHeadingButtonComponent extends MIABaseComponent {

    //references for base data
    private CardView root;
    // Assigned in onCreateView; the receptor handlers below assume the view exists before they are
    // called.
    private TextView title;
    private TextView subtitle;
    private TextView button;

    @Override
    public boolean hasUI() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //Inflating the RootView
        root = (CardView) LayoutInflater.from(getContext())
                .inflate(R.layout.mia_heading_button_component,
                        container,
                        false);

        //references of views inside root
        title = (TextView) root.findViewById(R.id.title);
        subtitle = (TextView) root.findViewById(R.id.subtitle);
        button = (TextView) root.findViewById(R.id.button);

        //Modifying views
        try{
            // Each text is set in its own try block, so a missing arg or failed lookup for one
            // leaves the others intact.
            String titleString = resolveSquid(getComponent().optJSONObject("args").optString("title"));
            title.setText(titleString);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try{
            String subtitleString = resolveSquid(getComponent().optJSONObject("args").optString("subtitle"));
            subtitle.setText(subtitleString);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try{
            String buttonTitleString = resolveSquid(getComponent().optJSONObject("args").optString("button_title"));
            button.setText(buttonTitleString);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireSignal("onButtonPressed", null);
            }
        });

        //Fixing roundings
        CardViewUtils.fixCardViewRadiusOnPreLollipop(root);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        styleComponent(root);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        // No messages are handled; this component is driven only by its receptors.
        return null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
    }

    private void onTitleText(Object value)
    {
        if(value != null)
        {
            title.setText(resolveSquid(value.toString()));
        }
    }

    private void onSubtitleText(Object value)
    {
        if(value != null)
        {
            subtitle.setText(resolveSquid(value.toString()));
        }
    }

    private void onButtonTitleText(Object value)
    {
        if(value != null)
        {
            button.setText(resolveSquid(value.toString()));
        }
    }

    // resolves squids against the container context, then localizes the result
    private String resolveSquid(String text)
    {
        try
        {
            // A squid is first looked up with the component's context. If that gives nothing or
            // returns the input unchanged, the container context is tried, and the original text
            // is kept if that also fails.
            if(MIASquid.isSquid(text))
            {
                String resolved = MIASquid.get(getContext(), text);
                if(resolved == null || resolved.length() == 0 || resolved.equalsIgnoreCase(text))
                {
                    resolved = MIASquid.getContext(getMiaBaseContainer(), text);
                    if(!(resolved == null || resolved.length() == 0 || resolved.equalsIgnoreCase(text)))
                    {
                        text = resolved;
                    }
                }
                else text = resolved;
            }
            // Localization is tried next, then localizeRaw if that gives an empty result;
            // otherwise the text stays as it is.
            String loc_s;
            try
            {
                loc_s = StringUtils.localize(getContext(), text);

            }catch (Exception e)
            {
                loc_s = null;
            }
            if(!(loc_s == null || loc_s.length() == 0))
            {
                text = loc_s;
            }
            else
            {
                try
                {
                    loc_s = StringUtils.localizeRaw(getContext(), text);

                }catch (Exception e)
                {
                    loc_s = null;
                }
                if(!( loc_s == null || loc_s.length() == 0))
                {
                    text = loc_s;
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
            // Any failure in the steps above leaves the method holding null.
            text = null;
        }
        // A result that is still a squid gets one more lookup. Here the activity-based lookup
        // replaces the text even when its result is empty.
        if(MIASquid.isSquid(text))
        {
            String resolved = MIASquid.get(getContext(), text);
            if(resolved == null || resolved.length() == 0 || resolved.equalsIgnoreCase(text))
            {
                text = MIASquid.getContext(getActivity(), text);
            }
            else text = resolved;
        }
        return text;
    }
}
