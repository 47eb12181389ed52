package com.zentetix.miacore.components.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIAContainerEvents;
import com.zentetix.miacore.components.MIAContainerResumeComponent;
import com.zentetix.miacore.components.MIADispatcher;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.listeners.ComponentsVisibilityListener;
import com.zentetix.miacore.components.listeners.ControllerListener;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.input.MIAInputManager;
import com.zentetix.miacore.junctions.MIAJunctionProcessor;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Component;
import com.zentetix.miacore.utils.ComponentUtils;
import com.zentetix.miacore.utils.ConfigurationUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A screen made of components: it builds the components of its configuration, shares one
 * dispatcher between them and links their signals to receptors through the configuration's
 * junction list. While it is disabled, receptors and dispatched messages are dropped.
 * <p>
 * Each component (and each of its nested "components") is made by its name through the
 * Component factory. Components with a view are shown one under the other, each in a holder laid
 * out from its args.layout_params (ComponentUtils); "top" and "bottom" placements come first and
 * last. A container may be the child of another (a container loaded by a component of it).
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
    private MIABaseContainer parent;
    private ArrayList<MIABaseContainer> children = new ArrayList<>();
    private MIAContainerResumeComponent containerResume;
    private MIAContainerEvents parentContainerEvents;

    /**
     * An empty container, to configure with its setters before it is shown.
     */
    public static MIABaseContainer newInstance() {
        return new MIABaseContainer();
    }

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

    public void setParent(MIABaseContainer parent) {
        this.parent = parent;
    }

    /**
     * The container this one was loaded in, or null for a screen's own container.
     */
    public MIABaseContainer getParent() {
        return parent;
    }

    public boolean isChildController() {
        return parent != null;
    }

    public void addChild(MIABaseContainer child) {
        children.add(child);
    }

    /**
     * The child container with this instance id, ignoring case, or null.
     */
    public MIABaseContainer findChildByInstanceId(String instanceId) {
        for (MIABaseContainer child : children) {
            if (child.getInstanceId() != null && child.getInstanceId().equalsIgnoreCase(instanceId)) return child;
        }
        return null;
    }

    public MIADispatcher getDispatcher() {
        return dispatcher;
    }

    public ArrayList<MIABaseComponent> getComponents() {
        return components;
    }

    public JSONArray getJunctions() {
        return junctions;
    }

    public MIAJunctionProcessor getJunctionProcessor() {
        return junctionProcessor;
    }

    public void setContainerResume(MIAContainerResumeComponent containerResume) {
        this.containerResume = containerResume;
    }

    public MIAContainerResumeComponent getContainerResume() {
        return containerResume;
    }

    /**
     * The events component of the parent container that this container is linked to.
     */
    public void setParentContainerEvents(MIAContainerEvents parentContainerEvents) {
        this.parentContainerEvents = parentContainerEvents;
    }

    public MIAContainerEvents getParentContainerEvents() {
        return parentContainerEvents;
    }

    /**
     * Hands data sent to this container to its resume component, which signals it.
     */
    public void callOnReceiveData(Object data) {
        if (containerResume != null) {
            containerResume.callOnReceiveData(data);
        }
    }

    /**
     * The navbar's left button: the left menu for a root screen of the menu navigation, else
     * back.
     */
    public void onLeftClick() {
        DrawerLayout drawer = (DrawerLayout) getActivity().findViewById(R.id.menu_drawer);
        if (NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(getActivity()) && drawer != null) {
            drawer.openDrawer(GravityCompat.START);
        } else {
            getActivity().onBackPressed();
        }
    }

    /**
     * Builds the components: a screen's own container first takes its context from the
     * activity's intent (components_context, controller_args and controller_context).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (parent == null) {
            ContextManager.load(this);
            contextManager.addAll(ConfigurationUtils.getContext(getActivity().getIntent()));
        }
        JSONArray list = configuration != null ? configuration.optJSONArray("components") : null;
        addComponents(list);
        linkJunctions();
    }

    private void addComponents(JSONArray list) {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject component = list.optJSONObject(i);
            if (component == null || getComponentById(component.optString("uid")) != null) continue;
            Class<?> componentClass = Factory.of(Component.class).getComponentClass(component.optString("name"));
            if (componentClass == null) {
                Logger.onChannel(Channel.DEBUG, "# no component named \"" + component.optString("name") + "\" in " + instanceId);
                continue;
            }
            try {
                addComponent(componentClass, component);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
            addComponents(component.optJSONArray("components"));
        }
    }

    /**
     * Shows the components with a view in their holders and adds the others without one.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (String placement : new String[]{"top", null, "bottom"}) {
            for (MIABaseComponent component : components) {
                String place = ComponentUtils.getPlacement(component.getComponent());
                if (placement == null ? place.equalsIgnoreCase("top") || place.equalsIgnoreCase("bottom") : !place.equalsIgnoreCase(placement)) {
                    continue;
                }
                if (component.isAdded()) {
                    continue;
                }
                if (component.hasUI()) {
                    root.addView(holder(component));
                    transaction.add(component.getRootView().getId(), component, component.onUidRequested());
                } else if (placement == null) {
                    transaction.add(component, component.onUidRequested());
                }
            }
        }
        transaction.commitNowAllowingStateLoss();
        return root;
    }

    /**
     * The holder of a component's view, laid out from its args.layout_params.
     */
    private FrameLayout holder(MIABaseComponent component) {
        JSONObject json = component.getComponent();
        FrameLayout holder = new FrameLayout(getActivity());
        holder.setId(View.generateViewId());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) ComponentUtils.getWidth(getActivity(), json), (int) ComponentUtils.getHeight(getActivity(), json), ComponentUtils.getWeight(json));
        params.setMargins((int) ComponentUtils.getMarginLeft(getActivity(), json), (int) ComponentUtils.getMarginTop(getActivity(), json),
                (int) ComponentUtils.getMarginRight(getActivity(), json), (int) ComponentUtils.getMarginBottom(getActivity(), json));
        params.gravity = ComponentUtils.getAlign(json);
        holder.setLayoutParams(params);
        holder.setVisibility(ComponentUtils.getVisibility(json));
        component.setRootView(holder);
        return holder;
    }

    /**
     * Creates a component of the given class for one entry of the configuration's "components",
     * injects its state, registers it with the dispatcher and builds its signals and receptors.
     * The component's own "rules" object is its style rules (none: empty rules). All components must be added before
     * {@link #linkJunctions()} and before any of them is attached.
     */
    MIABaseComponent addComponent(Class<?> componentClass, JSONObject component) throws ReflectiveOperationException {
        MIABaseComponent miaBaseComponent = (MIABaseComponent) componentClass.getDeclaredConstructor().newInstance();
        miaBaseComponent.setComponent(component);
        miaBaseComponent.setRules(component.optJSONObject("rules") != null ? component.optJSONObject("rules") : new JSONObject());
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

    /**
     * The first component whose configuration name matches ignoring case, or null.
     */
    public MIABaseComponent getComponentByName(String name) {
        for (MIABaseComponent component : components) {
            if (component.onNameRequested().equalsIgnoreCase(name)) return component;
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
