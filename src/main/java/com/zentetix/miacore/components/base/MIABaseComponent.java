/*
 * Base fragment for components described by a "component" JSON object, linking them to a
 * dispatcher and to a junction system of signals and receptors. Setters inject the context,
 * component JSON, rules, dispatcher and container, and the JSON supplies uid, name, target_uid,
 * parent_uid and args. makeJunctionable reads the concrete class's @Signals and @Receptors
 * annotations into runtime lists; receptors call private handler methods by reflection. fireSignal
 * finds a signal by name and calls each receptor linked to it. For components with a view,
 * readiness is reported after the first pre-draw, which also records the size, or at once if the
 * root starts GONE. styleComponent applies rule JSON to views found by tag.
 */
package com.zentetix.miacore.components.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.listeners.ComponentListener;
import com.zentetix.miacore.components.listeners.ComponentsVisibilityListener;
import com.zentetix.miacore.components.listeners.UIListener;
import com.zentetix.miacore.input.MIAInputManager;
import com.zentetix.miacore.junctions.Junctionable;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Components that should be inherited by all components
 *
 * */

public abstract class MIABaseComponent extends Fragment implements ComponentListener, UIListener, Junctionable {
    private MIABaseContainer miaBaseContainer;
    private JSONObject component;
    private JSONObject rules;
    private MIADispatcher dispatcher;
    private Context context;
    /**
     * Filled by makeJunctionable; until then both lists are null and every lookup returns null.
     */
    protected ArrayList<Signal.Runtime> runtimeSignals;
    protected ArrayList<Receptor.Runtime> runtimeReceptors;
    /**
     * Width and height are taken from the root view at its first pre-draw and stay 0 before that.
     */
    protected int width;
    protected int height;
    private View rootView;
    /**
     * Created on first use and reused afterwards, so if two changes are posted before either runs,
     * both runs apply the later visibility.
     */
    private MIABaseComponent.VisibilityRunnable visibilityRunnable;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setRootView must be called before onViewCreated, because the listener is attached to
        // rootView here.
        addPreDrawListener();
    }

    @Override
    public void onFirstTimeVisible() {
        // Read at the first pre-draw, after layout, when the root view's size is known.
        width = rootView.getWidth();
        height = rootView.getHeight();
        componentIsReady();
    }

    @Override
    public void onFirstTimeGone() {
        // A root that starts GONE is not left waiting for a draw, so readiness is reported without
        // a size.
        componentIsReady();
    }

    public void addPreDrawListener() {
        ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself so the first-visible handling runs only once.
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                onFirstTimeVisible();
                // Returning true lets the pending draw go ahead.
                return true;
            }
        };

        rootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        if (rootView.getVisibility() == View.GONE) onFirstTimeGone();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setComponent(JSONObject component) {
        this.component = component;
    }

    public void setRules(JSONObject rules) {
        this.rules = rules;
    }

    public void setDispatcher(MIADispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setMiaBaseContainer(MIABaseContainer miaBaseContainer) { this.miaBaseContainer = miaBaseContainer;}

    /**
     * Returns the injected context rather than the fragment host's, so it is null until setContext
     * is called.
     */
    @Override
    public Context getContext() {
        return context;
    }

    public JSONObject getComponent() {
        return component;
    }

    public JSONObject getRules() {
        return rules;
    }

    public MIADispatcher getDispatcher() {
        return dispatcher;
    }

    public MIABaseContainer getMiaBaseContainer() {
        return miaBaseContainer;
    }

    /**
     * Does nothing until a dispatcher has been set.
     */
    protected void makeDispatchable() {
        if(dispatcher != null) dispatcher.registerComponent(this.onUidRequested(), this.onNameRequested(), this.onTargetUidRequested(), this);
    }

    /**
     * Declares the Component as Ready
     */
    public void componentIsReady() {
        // Needs the component JSON to be set; a missing uid is reported as "".
        if (dispatcher != null) dispatcher.onComponentReady(component.optString("uid"));
    }

    public void styleComponent(View container) {
        if (container != null) {
            // The shared rules go first. Then, for every "styles" entry, each item whose id
            // matches this uid case-insensitively applies its own rules, which can override the
            // shared ones.
            styleComponentFromRules(container, rules);
            try {
                JSONArray styles = component.optJSONObject("args").optJSONArray("styles");
                if (styles != null) {
                    for (int i = 0; i < styles.length(); i++) {
                        JSONArray items = styles.optJSONObject(i).optJSONArray("items");
                        for (int j = 0; j < items.length(); j++) {
                            if (items.optJSONObject(j).optString("id").equalsIgnoreCase(component.optString("uid"))) {
                                styleComponentFromRules(container, items.optJSONObject(j).optJSONObject("rules"));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A "#" key styles the root: a descendant tagged "rootView" if there is one, otherwise the
     * container. Any other key styles the view whose tag equals it. Null rules throw at keys(),
     * which the catch absorbs, so nothing is styled.
     */
    private void styleComponentFromRules(View container, JSONObject rules) {
        JSONObject value;
        String key;

        try {
            Iterator<String> keys = rules.keys();
            while (keys.hasNext()) {
                key = keys.next();
                value = rules.optJSONObject(key);
                if (key != null && key.compareToIgnoreCase("#") == 0) {
                    if (container.findViewWithTag("rootView") != null) {
                        MIAStyler.bindStyle(getActivity(), container.findViewWithTag("rootView"), value);
                    } else {
                        MIAStyler.bindStyle(getActivity(), container, value);
                    }
                } else {
                    View view_child = container.findViewWithTag(key);
                    if (view_child == null) { //there are case in which a component has the same id of the container
                        if (container.getTag() instanceof String && container.getTag().toString().equalsIgnoreCase(key)) {
                            view_child = container;
                        }
                    }
                    MIAStyler.bindStyle(getActivity(), view_child, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the visibility of the root of the component if not null on the ui thread
     *
     * @param visibility - {@link View#INVISIBLE},{@link View#VISIBLE} or {@link View#GONE}
     */
    public void changeVisibilityOfRoot(int visibility) {
        // The runnable keeps the container it was given on the first call; later changes of
        // container are not seen by it.
        if (visibilityRunnable == null) {
            visibilityRunnable = new VisibilityRunnable(getMiaBaseContainer());
        }

        visibilityRunnable.setVisibility(visibility);


        // The requested visibility is stored even when no post happens, but it is applied only by
        // a later successful post.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(visibilityRunnable);
        }
    }

    /**
     * This runnable is useful to perform the visibility change on the ui thread
     */
    private class VisibilityRunnable implements Runnable {

        int visibility;

        ComponentsVisibilityListener listener;

        VisibilityRunnable(ComponentsVisibilityListener listener) {
            this.listener = listener;
        }

        void setVisibility(int visibility) {
            this.visibility = visibility;
        }

        @Override
        public void run() {
            if (rootView != null) {
                rootView.setVisibility(visibility);
            }
            // The container's listener is told after the root's visibility has changed, so it sees
            // the new state.
            if (listener != null) {
                listener.onComponentVisibilityChanged(MIABaseComponent.this);
            }
        }
    }

    /**
     * Empty by default; subclasses override it to act once all components are ready.
     */
    public void onComponentsReady() {
        //can be overridden
    }

    /**
     * Registers a keyboard listener to adjust the window soft input mode while the keyboard is open
     *
     * @param view the view whose keyboard visibility is observed
     */
    public void registerMIAInputListenerForView(View view) {
        // Any failure, such as a missing "args" object or container, is silently ignored and no
        // keyboard listener is added.
        try {
            final String soft_input_mode = getComponent().optJSONObject("args").optString("soft_input_mode");
            // optString returns "" for a missing key, so only a non-empty soft_input_mode adds a
            // listener.
            if (soft_input_mode != null && !soft_input_mode.equalsIgnoreCase("")) {
                getMiaBaseContainer().getMIAInputManager().addListener(view, new MIAInputManager.MIAInputListener() {
                    @Override
                    public void onKeyboardVisibilityChanged(boolean visibility) {
                        // An opening keyboard switches to resize only for "adjustResize"; any
                        // closing switches to pan, and an opening with another mode leaves the
                        // window unchanged.
                        if (visibility && soft_input_mode.equalsIgnoreCase("adjustResize")) {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                        } else if (!visibility) {
                            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                        }
                    }
                });
            }
        } catch (Exception e) {

        }
    }

    /**
     * Getters for the junction runtimes
     */

    public ArrayList<Receptor.Runtime> getRuntimeReceptors() {
        return runtimeReceptors;
    }

    public ArrayList<Signal.Runtime> getRuntimeSignals() {
        return runtimeSignals;
    }

    @Override
    public void makeJunctionable(final Object objectInstance) {
        // Both lists are replaced on every call, so calling it again drops any runtimes built
        // before.
        runtimeSignals = new ArrayList<>();
        runtimeReceptors = new ArrayList<>();

        // A component with a non-empty target_uid keeps empty lists and takes part in no
        // junctions.
        if(!shouldDisableJunctions()) {
            Signals signals = objectInstance.getClass().getAnnotation(Signals.class);
            if (signals != null) {
                for (int i = 0; i < signals.value().length; i++) {
                    Signal signal = signals.value()[i];
                    // Index 0 is the id and index 1 the name; {"s_result", "result"} gives id
                    // s_result and name result.
                    runtimeSignals.add(new Signal.Runtime(signal.value()[0], signal.value()[1]));
                }
            }
            Receptors receptors = objectInstance.getClass().getAnnotation(Receptors.class);
            if (receptors != null) {
                for (int i = 0; i < receptors.value().length; i++) {
                    final Receptor receptor = receptors.value()[i];
                    try {
                        // getDeclaredMethod looks only in the runtime class itself, for a method
                        // taking one Object. If none is found, the exception is printed and that
                        // receptor is skipped.
                        final Method method = getClass().getDeclaredMethod(receptor.value()[1], Object.class);
                        // Allows the private handler methods to be invoked.
                        method.setAccessible(true);
                        runtimeReceptors.add(new Receptor.Runtime(receptor.value()[0], receptor.value()[1], this.onUidRequested(), new Receptor.Runtime.Impl() {
                            @Override
                            public void call(final Object object) {
                                // Calls that arrive while the container is disabled are dropped,
                                // not queued.
                                if(getMiaBaseContainer().isEnabled()) {
                                    try {
                                        // Exceptions from the handler are printed and not passed
                                        // on to the code that fired the signal.
                                        method.invoke(objectInstance, object);
                                    } catch (Throwable t) {
                                        t.printStackTrace();
                                    }
                                }
                            }
                        }));
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {
        // Only components that report hasUI get the extra UI receptors.
        if(this.hasUI()) {
            MIAUIComponent ui = new MIAUIComponent(this);
            ui.addUIRuntimeReceptors();
        }
    }

    @Override
    public boolean shouldDisableJunctions() {
        return onTargetUidRequested().length() > 0;
    }

    @Override
    public void fireSignal(String signalName, Object object) {
        // The name is matched case-insensitively, and an unknown name fires nothing.
        Signal.Runtime signalRuntime = getSignalExplByName(signalName);
        if(signalRuntime != null) {
            try{
                for (Receptor.Runtime receptorRuntime : signalRuntime.getReceptorsRuntime()) {
                    if(receptorRuntime != null) {
                        try {
                            // A failure while building the log line is printed so that it does not
                            // stop the receptor call below.
                            Logger.onChannel(Channel.DEBUG, "JUNCTION: " + getMiaBaseContainer().getInstanceId() + ": " + onUidRequested() + "." + signalRuntime.getId() + " -> " + receptorRuntime.getUid() + "." + receptorRuntime.getId());
                        } catch(Throwable t) {
                            t.printStackTrace();
                        }
                        // Receptors are called in list order on the firing thread. An exception
                        // that escapes one is caught by the outer handler and stops the remaining
                        // receptors for this firing.
                        receptorRuntime.getImpl().call(object);
                    }
                }
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }
    }

    @Override
    public Signal.Runtime getSignalExplById(String id) {
        Signal.Runtime runtime = null;
        if(id == null) runtime = null;
        else if(runtimeSignals != null) {
            // Returns the first match; with a null id or no match the result is null.
            for(Signal.Runtime r : runtimeSignals) if(r.getId() != null && r.getId().equalsIgnoreCase(id)) return r;
        }
        return runtime;
    }

    @Override
    public Signal.Runtime getSignalExplByName(String name) {
        Signal.Runtime runtime = null;
        if(name == null) runtime = null;
        else if(runtimeSignals != null) {
            for(Signal.Runtime r : runtimeSignals) if(r.getName() != null && r.getName().equalsIgnoreCase(name)) return r;
        }
        return runtime;
    }

    @Override
    public Receptor.Runtime getReceptorExplById(String id) {
        Receptor.Runtime runtime = null;
        if(id == null) runtime = null;
        else if(runtimeReceptors != null) {
            for(Receptor.Runtime r : runtimeReceptors) if(r.getId() != null && r.getId().equalsIgnoreCase(id)) return r;
        }
        return runtime;
    }

    @Override
    public Receptor.Runtime getReceptorExplByName(String name) {
        Receptor.Runtime runtime = null;
        if(name == null) runtime = null;
        else if(runtimeReceptors != null) {
            for(Receptor.Runtime r : runtimeReceptors) if(r.getName() != null && r.getName().equalsIgnoreCase(name)) return r;
        }
        return runtime;
    }

    @Override
    public String onNameRequested() {
        // Values are turned into text by concatenation, so a numeric 5 becomes "5"; an absent key
        // gives "".
        return component != null && component.has("name") && component.opt("name") != null ? component.opt("name") + "" : "";
    }

    @Override
    public String onUidRequested() {
        return component != null && component.has("uid") && component.opt("uid") != null ? component.opt("uid") + "" : "";
    }

    @Override
    public String onParentUidRequested() {
        return component != null && component.has("parent_uid") && component.opt("parent_uid") != null ? component.opt("parent_uid") + "" : "";
    }

    @Override
    public String onTargetUidRequested() {
        return component != null && component.has("target_uid") && component.opt("target_uid") != null ? component.opt("target_uid") + "" : "";
    }

    /**
     * Each child listed under "components" that the container can find by uid gets this
     * component's uid as its parent_uid; unknown uids are skipped.
     */
    @Override
    public void onFetchChildComponents() {
        if(component != null && component.optJSONArray("components") != null) {
            for(int i = 0; i < component.optJSONArray("components").length(); i++) {
                JSONObject childComponent = component.optJSONArray("components").optJSONObject(i);
                if(childComponent != null && childComponent.opt("uid") != null) {
                    MIABaseComponent miaBaseComponent = getMiaBaseContainer().getComponentById(childComponent.opt("uid") + "");
                    if(miaBaseComponent != null) {
                        miaBaseComponent.onSetParentComponentUID(this.onUidRequested());
                    }
                }
            }
        }
    }

    @Override
    public void onSetParentComponentUID(String parentComponentUID) {
        if(parentComponentUID != null) {
            // A component with no JSON yet gets an empty object, so it can still record its
            // parent.
            if(component == null) component = new JSONObject();
            try {
                component.put("parent_uid", parentComponentUID);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    @Override
    public String toString() {
        return "{name:" + onNameRequested() + ", uid:" + onUidRequested() + ", target_uid:" + onTargetUidRequested() + "}";
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onEnabledFromPagedNavigation() {}

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }

    public View getRootView() {
        return rootView;
    }

    //MIAUIKit interface methods
    public void setMIAUIKitState(MIAUIKitViewState state, Object flags){}
    public void onMIAUIKitStateSet(MIAUIKitViewState state, Object flags) {}
}
