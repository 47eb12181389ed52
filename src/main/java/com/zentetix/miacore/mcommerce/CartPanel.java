/*
 * Holds the cart fragment for one activity. The first load attaches the fragment to a container
 * view, and later loads only refresh it. close, isOpened and isClosed delegate to the fragment
 * once it exists, and report a closed state before the first load.
 */
package com.zentetix.miacore.mcommerce;

import android.support.v4.app.FragmentActivity;

import com.zentetix.miacore.R;

import org.json.JSONObject;

/**
 * Gestisce attivazione e refresh del carrello, se qualche property cambia;
 * */

public class CartPanel {

    private CartFragment cartFragment;
    private FragmentActivity fragmentActivity;

    public CartPanel(FragmentActivity fragmentActivity){

        this.fragmentActivity = fragmentActivity;
    }
    //------------------------------------------------------------------------------------------------------------------------------
    /**
     * Al primo caricamento creiamo il cart panel e lo aggiungiamo al container.
     * Alle successive richieste basta comandarne il refresh.
     * */
    //IMPORTANTE aggiungerlo nel viewgroup che sarà da sotto (deve essere l'hierarchy radice della pagina) al primo caricamento (ad esempio in onBuild)
    public void load(JSONObject registries, JSONObject ui_component, Object appear_animation, boolean show_close_btn, int... alternative_layout_resources){

        // Only the first call builds the fragment. Later calls pass just registries, ui_component
        // and appear_animation to the existing fragment, so show_close_btn and any alternative
        // layout given then are ignored.
        if(cartFragment == null){
            int layout_res = R.id.custom_cart_panel_container;

            // Only the first vararg is used. For example, load(r, u, a, true) uses
            // custom_cart_panel_container, while load(r, u, a, true, X, Y) uses X and ignores Y.
            if(alternative_layout_resources != null && alternative_layout_resources.length > 0 )
                layout_res = alternative_layout_resources[0];

            // The container must exist in the activity's current view hierarchy, because a missing
            // id leaves findViewById returning null. Bringing the container to the front lets the
            // cart draw above its sibling views.
            fragmentActivity.findViewById(layout_res).bringToFront();

            cartFragment = CartFragment.newInstance(registries, ui_component, appear_animation, show_close_btn);

            fragmentActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(layout_res, cartFragment, CartFragment.class.getSimpleName())
                    .commit();
        }

        else {
            cartFragment.load(registries, ui_component, appear_animation);
        }
    }
    /////////////////////////////////////////////////////////////////////
    public void close(){

        // Does nothing before the first load or when the fragment already reports itself closed.
        if(!isClosed() && cartFragment != null)
            cartFragment.close();
    }
    //------------------------------------------------------------------------------------------------------------------------------
    public CartFragment getCartFragment() {
        return cartFragment;
    }
    //------------------------------------------------------------------------------------------------------------------------------
    public boolean isOpened(){

        return cartFragment != null && cartFragment.isOpened();
    }
    //------------------------------------------------------------------------------------------------------------------------------
    public boolean isClosed(){

        // A panel that has never been loaded counts as closed.
        return cartFragment == null || cartFragment.isClosed();
    }
    //------------------------------------------------------------------------------------------------------------------------------
}
