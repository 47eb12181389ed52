package com.zentetix.miacore.components.base;

import android.support.v4.app.Fragment;

import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.listeners.ComponentsVisibilityListener;
import com.zentetix.miacore.components.listeners.ControllerListener;
import com.zentetix.miacore.input.MIAInputManager;
import com.zentetix.miacore.junctions.MIAJunctionProcessor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A screen made of components: it builds the components of its configuration, shares one
 * dispatcher between them and links their signals to receptors through the configuration's
 * junction list. While it is disabled, receptors and dispatched messages are dropped.
 */
public class MIABaseContainer extends Fragment implements ComponentsVisibilityListener, ControllerListener {

    private JSONObject configuration;
    private String instanceId;
    private boolean enabled = true;
    private ArrayList<MIABaseComponent> components = new ArrayList<>();
    private JSONArray junctions;
    private MIAJunctionProcessor junctionProcessor = new MIAJunctionProcessor();
    private MIADispatcher dispatcher = new MIADispatcher(this, this);
    private MIAInputManager miaInputManager = new MIAInputManager();
    private ContextManager contextManager = new ContextManager();

    /**
     * The configuration holds the "components" to build and the "junctions" that link them,
     * each {sender, signal, receiver, receptor}.
     */
    public void setConfiguration(JSONObject configuration) {
        this.configuration = configuration;
        this.junctions = configuration != null ? configuration.optJSONArray("junctions") : null;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public MIAInputManager getMIAInputManager() {
        return miaInputManager;
    }

    /**
     * The components' shared context, e.g. the event and the user an attendance is about.
     */
    public ContextManager getContextManager() {
        return contextManager;
    }

    public void setContextManager(ContextManager contextManager) {
        this.contextManager = contextManager;
    }

    /**
     * Creates a component of the given class for one entry of the configuration's "components",
     * injects its state, registers it with the dispatcher and builds its signals and receptors.
     * The component's own "rules" object is its style rules. All components must be added before
     * {@link #linkJunctions()} and before any of them is attached.
     */
    MIABaseComponent addComponent(Class<?> componentClass, JSONObject component) throws ReflectiveOperationException {
        MIABaseComponent miaBaseComponent = (MIABaseComponent) componentClass.getDeclaredConstructor().newInstance();
        miaBaseComponent.setComponent(component);
        miaBaseComponent.setRules(component.optJSONObject("rules"));
        miaBaseComponent.setContext(getActivity());
        miaBaseComponent.setMiaBaseContainer(this);
        miaBaseComponent.setDispatcher(dispatcher);
        miaBaseComponent.makeDispatchable();
        miaBaseComponent.makeJunctionable(miaBaseComponent);
        miaBaseComponent.makeJunctionableAtRuntime(miaBaseComponent);
        components.add(miaBaseComponent);
        return miaBaseComponent;
    }

    /**
     * Links the junctions of the configuration between the added components, then lets each
     * component tell its children their parent uid.
     */
    void linkJunctions() {
        junctionProcessor.linkJunctions(junctions, components);
        for (MIABaseComponent component : components) {
            component.onFetchChildComponents();
        }
    }

    /**
     * The first component whose uid matches ignoring case, or null.
     */
    public MIABaseComponent getComponentById(String uid) {
        for (MIABaseComponent component : components) {
            if (component.onUidRequested().equalsIgnoreCase(uid)) return component;
        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        for (MIABaseComponent component : components) {
            component.onComponentsReady();
        }
    }

    /**
     * A component showed or hid its root: the container lays its view out again.
     */
    @Override
    public void onComponentVisibilityChanged(MIABaseComponent component) {
        if (getView() != null) getView().requestLayout();
    }
}
