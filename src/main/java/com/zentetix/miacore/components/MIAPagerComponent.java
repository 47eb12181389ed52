/*
 * Hosts a swipeable set of child containers, one per page, inside a pager and enables only the
 * page on screen. Pages come from args.controller_sequence: a single entry is repeated once per
 * item of a loaded data model, while several entries each become one page. onCreateView reads the
 * args and, for the tab strip style, inflates the pager and puts a TabLayout in the activity's
 * paged_layout. The pages themselves are built when a loadPages message arrives, which
 * onComponentsReady sends itself in tab strip mode. After that, onPageSelected records the
 * position, copies the page's request_type into the activity intent, emits the page's sequence
 * entry as a signal and switches which container is enabled, while indicator_position is the
 * shared index that messages, the receptor and resume handling use to reach the current page.
 */
package com.zentetix.miacore.components;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.MIAPager;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each pair links an external name to a member of this class by name: the receptor name reaches
 * addArgsToController, and the signal pairs page_controller.emit_data with onEmitData, the name
 * fireSignal uses below.
 */
@Receptors(@Receptor({"r_add_args_to_controller", "addArgsToController"}))
@Signals(@Signal({"page_controller.emit_data", "onEmitData"}))
public class MIAPagerComponent extends MIABaseComponent implements ViewPager.OnPageChangeListener {
    // Index of the page currently treated as selected; it indexes both controllers and
    // controller_sequence, and starts at 0 to match the first page shown after loading.
    private int indicator_position = 0;
    // Last scroll state reported to this listener, one of the ViewPager SCROLL_STATE values.
    private int scrollState = 0;
    // True only when args.pagination_style equals tabstrip, ignoring case; chooses between the
    // inflated pager with tabs and a pager built at load time.
    private boolean isTabStrip = false;
    // Set when args.titles_fills_space parses to 1; picks fill over center tab gravity.
    private boolean titles_fills_space = false;
    // Set when args.scroll_enabled parses to 1; passed to the pager in tab strip mode to allow or
    // block swiping.
    private boolean scroll_enabled = false;
    // Tab text alignment key: left, right, or anything else for center.
    private String titles_gravity = "center";
    // In tab strip mode taken from the inflated layout; otherwise null until loadPages creates it.
    private MIAPager pager;
    private TabLayout tabs;
    // Page containers in pager order, so the entry at a page position is that page's container.
    private ArrayList<MIABaseContainer> controllers;
    private LinearLayout linearLayout, inflatedLayout;
    // The args.controller_sequence array, re-read by fetchControllers and getTitles; entries line
    // up with pages when it has more than one entry.
    private JSONArray controller_sequence;


    @Override
    public void onPageSelected(int position) {
        // The bookkeeping and signal run only on a real change, so the initial onPageSelected(0)
        // after loading does not emit for page 0, while the enabling below runs every time.
        if (position != indicator_position) {
            indicator_position = position;
            storeCurrentPageInfo();
            onEmitData(indicator_position);
        }
        // Disable every page first, then enable just the selected one, so pages off screen stay
        // disabled even though the pager keeps them all alive.
        if (controllers != null) {
            //disable all
            for (int i = 0; i < controllers.size(); i++) {
                if (controllers.get(i) != null)
                    controllers.get(i).setEnabled(false);
            }

            //enable the current position
            if (controllers.size() > indicator_position && controllers.get(indicator_position) != null) {
                controllers.get(indicator_position).setEnabled(true);
                if (controllers.get(indicator_position).getComponents() != null) {
                    //notify the components of the current controller
                    for (MIABaseComponent baseComponent : controllers.get(indicator_position).getComponents()) {
                        if (baseComponent != null) {
                            // Lets each component of the newly shown page react to becoming
                            // active.
                            baseComponent.onEnabledFromPagedNavigation();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
    }

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            // Putting and then removing the key leaves tabStrip with no border-color whatever it
            // held before; if there is no tabStrip rule the null object throws and the catch
            // absorbs it.
            getRules().optJSONObject("tabStrip").put("border-color", "00000000");
            getRules().optJSONObject("tabStrip").remove("border-color");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Same handling for border-width.
            getRules().optJSONObject("tabStrip").put("border-width", "0");
            getRules().optJSONObject("tabStrip").remove("border-width");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A missing args object throws here and isTabStrip stays false.
            isTabStrip = getComponent().optJSONObject("args").optString("pagination_style").equalsIgnoreCase("tabstrip");
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // optString gives an empty string for a missing key, so Integer.valueOf throws and the
            // flag stays false; only a value parsing to 1, such as "1", turns it on.
            titles_fills_space = Integer.valueOf(getComponent().optJSONObject("args").optString("titles_fills_space")) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same parse rule as titles_fills_space.
            scroll_enabled = Integer.valueOf(getComponent().optJSONObject("args").optString("scroll_enabled")) == 1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // optString yields an empty string when gravity is absent, which later means center; a
            // missing args or layout_params object throws and the default center is kept.
            titles_gravity = getComponent().optJSONObject("args").optJSONObject("layout_params").optString("gravity");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Root view returned to the host; in plain mode it starts empty and the pager is added to
        // it on loadPages.
        linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        if (isTabStrip) {
            // Inflated without attaching and added to the root after the tabs are set up; the
            // pager inside it is reused by loadPages instead of being created there.
            inflatedLayout = (LinearLayout) inflater.inflate(R.layout.coordinator_layout, linearLayout, false);
            pager = (MIAPager) inflatedLayout.findViewById(R.id.mia_pager);
            tabs = new TabLayout(getContext());
            tabs.setId(R.id.mia_pager_component_tabs);
            LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tabs.setLayoutParams(tabsParams);
            // The tab strip goes into a view owned by the activity rather than into linearLayout,
            // so the activity layout must contain paged_layout or addView is called on null.
            LinearLayout pagedLayout = (LinearLayout) getActivity().findViewById(R.id.paged_layout);
            pagedLayout.addView(tabs);
            linearLayout.addView(inflatedLayout);
        }
        styleComponent(linearLayout);
        return linearLayout == null ? new View(getActivity()) : linearLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Readiness is reported only after onCreateView has read the args and built the layout.
        componentIsReady();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The tab strip sits in the activity's paged_layout, so it leaves with this view.
        if (tabs != null && tabs.getParent() != null) ((ViewGroup) tabs.getParent()).removeView(tabs);
    }

    // Builds one disabled container per page, parents each to this component's container and
    // registers it as a child; it also refreshes controller_sequence and the stored request_type.
    // With one sequence entry the page count is the length of dataModel.data, so a missing data
    // array throws to the caller; with several entries dataModel is not read.
    private ArrayList<MIABaseContainer> fetchControllers(JSONObject dataModel) {
        JSONObject args = getComponent().optJSONObject("args");
        controller_sequence = args.optJSONArray("controller_sequence");
        storeCurrentPageInfo();
        ArrayList<MIABaseContainer> containers = new ArrayList<>();
        // A single entry acts as a template: data with three items yields three pages built from
        // the same controller.
        if (controller_sequence != null && controller_sequence.length() == 1) {//dynamic pages
            String instance_id = null, controller_class = null;
            JSONObject item = controller_sequence.optJSONObject(0);

            try {
                // A non-string instance_id becomes an empty string, which sends the lookup below
                // to controller_class instead.
                Object instance_id_o = item.opt("instance_id");
                if (instance_id_o instanceof String)
                    instance_id = (String) instance_id_o;
                else
                    instance_id = "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                Object controller_o = item.opt("controller_class");
                if (controller_o instanceof String)
                    controller_class = (String) controller_o;
                else
                    controller_class = "";
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (int i = 0; i < dataModel.optJSONArray("data").length(); i++) {
                JSONObject dataItem = dataModel.optJSONArray("data").optJSONObject(i);
                Intent intent = null;
                // A non-empty instance_id resolves the page by instance; otherwise the controller
                // class is mapped to an intent by its simple name.
                if (instance_id != null && instance_id.length() > 0) {
                    intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance_id);
                } else {
                    String activity = Factory.of(Controller.class).getControllerClass(controller_class).getSimpleName();
                    intent = NavigationFactory.getInstance().getIntentByName(getActivity(), activity);
                }


                JSONObject configuration = ConfigurationUtils.getConfiguration(intent, getContext());

                MIABaseContainer container = MIABaseContainer.newInstance();
                container.setParent(getMiaBaseContainer());
                // Pages start disabled; onPageSelected enables the visible one.
                container.setEnabled(false);

                // Each data field is copied into the activity intent under a page-specific key, so
                // key title with instance feed at index 1 gives title_feed1 and pages from the
                // same template read different values.
                Iterator<String> keys = dataItem.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object val = dataItem.opt(key);
                    Utils.copyBundleValue(key + "_" + instance_id + i, val, getActivity().getIntent());
                }

                // The index suffix makes each id distinct, for example feed0 and feed1.
                container.setInstanceId(instance_id + i);
                container.setConfiguration(configuration);
                getMiaBaseContainer().addChild(container);
                containers.add(container);
            }
        } else {
            if (controller_sequence != null) {

                for (int i = 0; i < controller_sequence.length(); i++) {
                    JSONObject item = controller_sequence.optJSONObject(i);
                    // optString gives empty strings for missing fields, so a missing instance_id
                    // falls back to controller_class below.
                    String instance_id = item.optString("instance_id");
                    String controller = item.optString("controller_class");
                    String title = item.optString("controller_title");
                    Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + (i) + "] FETCHED instance_id : " + instance_id);
                    Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + (i) + "] FETCHED controller : " + controller);
                    Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + (i) + "] FETCHED title : " + title);

                    Intent intent = null;
                    if (instance_id != null && instance_id.length() > 0) {
                        Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + (i) + "] ADDING FROM INSTANCE : " + instance_id);
                        intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance_id);
                    } else {
                        String activity = Factory.of(Controller.class).getControllerClass(controller).getSimpleName();
                        Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + (i) + "] ADDING FROM ACTIVITY : " + activity);
                        intent = NavigationFactory.getInstance().getIntentByName(getActivity(), activity);
                    }

                    Logger.onChannel(Channel.DEBUG, "# PAGER-Component [" + (i) + "] : INTENT IS NULL ? " + (intent == null));

                    JSONObject configuration = ConfigurationUtils.getConfiguration(intent, getContext());


                    int navbarIndex = 0;
                    JSONArray componentsArray = configuration.optJSONArray("components");
                    if (componentsArray != null) {

                        for (int o = 0; o < componentsArray.length(); o++) {
                            if (!componentsArray.optJSONObject(o).optString("name").equalsIgnoreCase("std_navbar_styler"))
                                navbarIndex++;
                        }


                        // The components array is rebuilt entry by entry in the same order and
                        // written back into the configuration.
                        JSONArray components = new JSONArray();
                        int co = 0;
                        for (int c = 0; c < componentsArray.length(); c++) {
                            try {
                                components.put(co++, componentsArray.optJSONObject(c));
                            } catch (JSONException je) {
                                je.printStackTrace();
                            }
                        }

                        try {
                            configuration.put("components", components);
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }
                    }
                    MIABaseContainer container = MIABaseContainer.newInstance();
                    container.setParent(getMiaBaseContainer());
                    container.setEnabled(false);
                    // As in the dynamic branch, the index suffix keeps ids unique even when
                    // entries share an instance_id.
                    container.setInstanceId(instance_id + i);
                    container.setConfiguration(configuration);
                    // Each page gets its own context manager seeded from the entry's context
                    // object; addArgsToController later merges into the current page's one.
                    ContextManager contextManager = new ContextManager();
                    contextManager.addAll(item.optJSONObject("context"));
                    container.setContextManager(contextManager);
                    getMiaBaseContainer().addChild(container);
                    containers.add(container);
                }
            }
        }
        return containers;
    }

    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        // An Integer is taken as a page index and moves the pager there, which reaches
        // onPageSelected through the listener when the page changes.
        if (message instanceof Integer) {
            Logger.onChannel(Channel.DEBUG, "# RECEIVED NEW POSITION : " + message);
            pager.setCurrentItem((int) message);
        } else if (message instanceof MessageModel) {
            MessageModel request = (MessageModel) message;
            String trigger_event = request.getTrigger_event();
            // loadPages builds the pages; extra_info must be a JSONObject data model and other
            // values are ignored.
            if (trigger_event.equalsIgnoreCase("loadPages")) {
                Object extra_info = request.getExtra_info();
                if (extra_info != null) {
                    if (extra_info instanceof JSONObject) {
                        JSONObject dataModel = (JSONObject) extra_info;

                        int topMargin = 0;
                        try {
                            // A failure in getTopMargin falls back to no margin.
                            topMargin = getTopMargin();
                        } catch (Exception e) {
                        }
                        try {
                            if (!isTabStrip) {
                                // Plain mode creates the pager here, full size below the top
                                // margin, and adds it to the root layout.
                                pager = new MIAPager(getContext());
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                                params.topMargin = topMargin;
                                pager.setLayoutParams(params);
                                pager.setId(R.id.mia_pager);
                                pager.setOnPageChangeListener(this);
                                controllers = fetchControllers(dataModel);
                                MIAPagerComponentAdapter adapter = new MIAPagerComponentAdapter(
                                        getContext(), getChildFragmentManager(), controllers, null);
                                pager.setAdapter(adapter);
                                // The offscreen limit equals the page count, so every page stays
                                // created while swiping.
                                pager.setOffscreenPageLimit(adapter.getCount());
                                linearLayout.addView(pager);
                            } else {
                                // Tab strip mode reuses the inflated pager and only shifts the
                                // inflated layout down by the margin.
                                LinearLayout.LayoutParams tabParams = (LinearLayout.LayoutParams) inflatedLayout.getLayoutParams();
                                tabParams.topMargin = topMargin;
                                inflatedLayout.setLayoutParams(tabParams);
                                pager.setOnPageChangeListener(this);
                                controllers = fetchControllers(dataModel);

                                MessageModel messageModel = new MessageModel();
                                messageModel.setTrigger_event("getTitles");
                                // The getTitles request goes to the id from onUidRequested, the
                                // same target loadPages is sent to, and the reply is cast to the
                                // title list; the getTitles branch below builds such a list.
                                ArrayList<String> titles = (ArrayList<String>) getDispatcher().dispatchMessage(onUidRequested(), messageModel);


                                MIAPagerComponentAdapter adapter = new MIAPagerComponentAdapter(
                                        getContext(), getChildFragmentManager(), controllers, titles);
                                pager.setAdapter(adapter);
                                pager.setOffscreenPageLimit(adapter.getCount());
                                // Linking the tabs to the pager builds tabs from the adapter pages
                                // and keeps tab and page selection in step.
                                tabs.setupWithViewPager(pager);
                                tabs.setTabGravity(titles_fills_space ? TabLayout.GRAVITY_FILL : TabLayout.GRAVITY_CENTER);
                                // More than three titles makes the strip scrollable: four titles
                                // scroll, three stay fixed and share the width.
                                if (titles.size() > 3)
                                    tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
                                else
                                    tabs.setTabMode(TabLayout.MODE_FIXED);

                                pager.setPagingEnabled(scroll_enabled);

                                // left maps to start, right to end, and any other value, including
                                // an empty gravity, to center.
                                tabs.setTextAlignment(titles_gravity.equalsIgnoreCase("left") ? View.TEXT_ALIGNMENT_TEXT_START :
                                        titles_gravity.equalsIgnoreCase("right") ? View.TEXT_ALIGNMENT_TEXT_END :
                                                View.TEXT_ALIGNMENT_CENTER);

                                // If any of these rule objects is missing the calls below throw;
                                // the catch then leaves the tabs unstyled, but onPageSelected(0)
                                // still runs.
                                JSONObject tabStrip = getRules().optJSONObject("tabStrip");
                                JSONObject selectedBar = getRules().optJSONObject("selectedBar");
                                JSONObject tabStripItems = getRules().optJSONObject("tabStripItems");

                                tabs.setBackgroundColor(ColorParser.parseColor(tabStrip.optString("background-color")));
                                tabs.setSelectedTabIndicatorColor(ColorParser.parseColor(selectedBar.optString("background-color")));
                                // First color is for unselected tabs, second for the selected tab.
                                tabs.setTabTextColors(ColorParser.parseColor(tabStripItems.optString("color")),
                                        ColorParser.parseColor(tabStripItems.optString("hover-title-color")));

                            }
                            styleComponent(pager);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        onPageSelected(0); //because setAdapter does not call onPageSelected
                    }
                }
            } else if (trigger_event.equalsIgnoreCase("pageLoaded")) {
                // A page that reports it has loaded needs nothing from the pager.
            } else if (trigger_event.equalsIgnoreCase("getTitles")) {

                // One title per sequence entry in order; a missing or non-string controller_title
                // gives an empty string so indices still match pages, and a missing sequence
                // returns an empty list.
                ArrayList<String> result = new ArrayList<>();
                try {
                    controller_sequence = getComponent().optJSONObject("args").optJSONArray("controller_sequence");
                    storeCurrentPageInfo();
                    for (int i = 0; i < controller_sequence.length(); i++) {
                        JSONObject item = controller_sequence.optJSONObject(i);
                        try {
                            Object controller_title_o = "";
                            if (item.opt("controller_title") instanceof String)
                                controller_title_o = item.opt("controller_title");
                            result.add((String) controller_title_o);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            } else if (trigger_event.equalsIgnoreCase("container.on_resume")) {
                ObjectStore objectStore = new ObjectStore(getContext());

                // Only when dismissSegueData is stored is the resume forwarded, and only to the
                // current page; the returned marker tells the caller it was handled, while every
                // other case returns null.
                if (objectStore.contains("dismissSegueData")) {
                    controllers.get(indicator_position).onResume();
                    return "pagerDispatchedToCurrentPage";
                }
            }
        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        // Only tab strip mode loads itself; in plain mode pages wait for a loadPages message sent
        // to this component.
        if (isTabStrip) {
            JSONObject dataModel = new JSONObject();
            try {
                JSONArray data = new JSONArray();
                // One placeholder item per sequence entry keeps the page count equal to the
                // sequence length: a single entry becomes one dynamic page, while several entries
                // ignore the data.
                for (int i = 0; i < getComponent().optJSONObject("args").optJSONArray("controller_sequence").length(); i++) {
                    JSONObject item = new JSONObject();
                    item.put("dummy", "dummy");
                    data.put(item);
                }
                dataModel.put("data", data);
            } catch (JSONException je) {
                je.printStackTrace();
            }

            MessageModel messageModel = new MessageModel();
            messageModel.setTrigger_event("loadPages");
            messageModel.setExtra_info(dataModel);
            getDispatcher().dispatchMessage(onUidRequested(), messageModel);
        }
    }

    private int getTopMargin() {
        int results = 0;
        boolean searchExistsResult = false;
        boolean pagerIndicatorExistsResult = false;
        // One piece is 56dp in pixels, for example 168 px at a density of 3.0; each flag that is
        // set adds one piece.
        int pieceHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, getActivity().getResources().getDisplayMetrics());
        if (searchExistsResult) results += pieceHeight;
        if (pagerIndicatorExistsResult)
            results += pieceHeight;
        return results;
    }

    public void onEmitData(int index) {
        // Indices outside the sequence are skipped; the payload is the sequence entry for that
        // page.
        if (controller_sequence != null && controller_sequence.length() > index)
            fireSignal("onEmitData", controller_sequence.opt(index));
    }

    private void storeCurrentPageInfo() {
        try {
            // Copies the current page's request_type, or an empty string if it has none, into the
            // activity intent; with no sequence or entry at the position the call throws and
            // nothing is stored.
            String request_type = controller_sequence.optJSONObject(indicator_position).optString("request_type");
            Utils.copyBundleValue("request_type", request_type, getActivity().getIntent());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void addArgsToController(Object object) {
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                // Only the current page's context manager changes, and only when pages exist and
                // the index is in range; values that are not JSONObjects are ignored.
                if (controllers != null && controllers.size() > indicator_position) {
                    controllers.get(indicator_position).getContextManager().addAll(jsonObject);
                }
            }
        }
    }
}
