/*
 * Attaches runtime receptors to a component that reports having UI. Incoming values can then show
 * or hide its root view, or switch its UIKit view state. Each receptor is an anonymous callback
 * added to the component's runtimeReceptors list. The visibility ones call changeVisibilityOfRoot
 * directly. The state ones go through transitionToState, which falls back to NORMAL when the value
 * is null. Nothing is registered until addUIRuntimeReceptors runs.
 */
package com.zentetix.miacore.components.base;

import android.view.View;

import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miauikit.MIAUIKitViewState;

/**
 * Registers the visibility and state runtime receptors of components that have UI.
 */
class MIAUIComponent
{
    /**
     * Component whose receptor list is extended and whose visibility and state the callbacks
     * change; it is set once by the constructor.
     */
    private MIABaseComponent component;

    MIAUIComponent(MIABaseComponent component)
    {
        this.component = component;
    }

    void addUIRuntimeReceptors()
    {
        // Components that report no UI get none of the receptors registered here.
        if(component.hasUI())
        {
            // r_show and r_hide ignore the incoming value and always set the root to VISIBLE or
            // GONE respectively.
            component.runtimeReceptors.add(new Receptor.Runtime("r_show", "r_show", component.onUidRequested(), new Receptor.Runtime.Impl()
            {
                @Override
                public void call(Object value)
                {
                    component.changeVisibilityOfRoot(View.VISIBLE);
                }
            }));

            component.runtimeReceptors.add(new Receptor.Runtime("r_hide", "r_hide", component.onUidRequested(), new Receptor.Runtime.Impl()
            {
                @Override
                public void call(Object value)
                {
                    component.changeVisibilityOfRoot(View.GONE);
                }
            }));

            // Any non-null value shows the root and null hides it. For example, a value of false
            // still shows it, because only null counts as off.
            component.runtimeReceptors.add(new Receptor.Runtime("r_show_on", "r_show_on", component.onUidRequested(), new Receptor.Runtime.Impl()
            {
                @Override
                public void call(Object value)
                {
                    if(value != null)
                        component.changeVisibilityOfRoot(View.VISIBLE);
                    else
                        component.changeVisibilityOfRoot(View.GONE);
                }
            }));

            // Inverse of r_show_on: a non-null value hides the root with GONE, and null shows it.
            component.runtimeReceptors.add(new Receptor.Runtime("r_hide_on", "r_hide_on", component.onUidRequested(), new Receptor.Runtime.Impl()
            {
                @Override
                public void call(Object value)
                {
                    if(value != null)
                        component.changeVisibilityOfRoot(View.GONE);
                    else
                        component.changeVisibilityOfRoot(View.VISIBLE);
                }
            }));

            // The four state receptors differ only in their target state. Each passes the raw
            // value on, so a null value resets the view to NORMAL instead.
            component.runtimeReceptors.add(new Receptor.Runtime("r_success_on", "r_success_on", component.onUidRequested(), new Receptor.Runtime.Impl()
            {
                @Override
                public void call(Object value)
                {
                    transitionToState(MIAUIKitViewState.SUCCESS, value);
                }
            }));

            component.runtimeReceptors.add(new Receptor.Runtime("r_warning_on", "r_warning_on", component.onUidRequested(), new Receptor.Runtime.Impl()
            {
                @Override
                public void call(Object value)
                {
                    transitionToState(MIAUIKitViewState.WARNING, value);
                }
            }));

            component.runtimeReceptors.add(new Receptor.Runtime("r_error_on", "r_error_on", component.onUidRequested(), new Receptor.Runtime.Impl()
            {
                @Override
                public void call(Object value)
                {
                    transitionToState(MIAUIKitViewState.ERROR, value);
                }
            }));

            component.runtimeReceptors.add(new Receptor.Runtime("r_selected_on", "r_selected_on", component.onUidRequested(), new Receptor.Runtime.Impl()
            {
                @Override
                public void call(Object value)
                {
                    transitionToState(MIAUIKitViewState.SELECTED, value);
                }
            }));

            component.runtimeReceptors.add(new Receptor.Runtime("r_disabled_on", "r_disabled_on", component.onUidRequested(), new Receptor.Runtime.Impl()
            {
                @Override
                public void call(Object value)
                {
                    transitionToState(MIAUIKitViewState.DISABLED, value);
                }
            }));
        }
    }

    /**
     * Chooses the applied state: state when value is non-null, otherwise callback_state. For
     * example, r_error_on with null applies callback_state. The state is set first and the hook is
     * notified afterwards, both with the same value.
     */
    private void transitionToState(MIAUIKitViewState state, Object value, MIAUIKitViewState callback_state)
    {
        MIAUIKitViewState applied_state = state;
        if(value == null)
            applied_state = callback_state;
        component.setMIAUIKitState(applied_state, value);
        component.onMIAUIKitStateSet(applied_state, value);
    }

    private void transitionToState(MIAUIKitViewState state, Object value)
    {
        // Every state receptor uses NORMAL as the fallback, so clearing any state with null
        // returns the view to NORMAL rather than to the state it had before.
        transitionToState(state, value, MIAUIKitViewState.NORMAL);
    }
}
