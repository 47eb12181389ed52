/*
 * Opens a controller screen described by an action's args, or shows an action dialog instead for
 * actions coming from "mia.lc_card". execute first tries the dialog path. If that is not taken, it
 * resolves an Intent by controller instance id, or else by controller class through
 * NavigationFactory, then the Controller factory, then fixed name matches. It copies
 * controller_context and controller_args into the Intent extras and adds isChild and a merged
 * components_context string. It then starts the screen from an activity when one is known, or from
 * the plain context otherwise.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.components.context.ContextManager;
import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.core.CourseDetailActivity;
import com.zentetix.miacore.core.EventDetailActivity;
import com.zentetix.miacore.core.JSONParser;
import com.zentetix.miacore.core.LocationDetailActivity;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.NewsDetailActivity;
import com.zentetix.miacore.core.POIDetailActivity;
import com.zentetix.miacore.core.ProductDetailActivity;
import com.zentetix.miacore.core.ServiceDetailActivity;
import com.zentetix.miacore.core.StaffDetailActivity;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.core.VideoDetailActivity;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.ClassUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.Iterator;

import org.json.JSONObject;

public class ShowControllerAction extends BaseAction {

    public ShowControllerAction( JSONObject action,  Activity activity,  OnActionListener actionListener, DispatcherListener dispatcherListener) {
        super(action, activity, actionListener, dispatcherListener);
    }

    /**
     * Built with only a Context, activity may be null; execute then borrows the visible activity
     * if there is one.
     */
    public ShowControllerAction( JSONObject action,  Context context,  OnActionListener actionListener, DispatcherListener dispatcherListener) {
        super(action, context, actionListener, dispatcherListener);
    }

    @Override
    public  void execute() {

        boolean showDialog = false;
        // optString returns an empty string rather than null for a missing key, so these null
        // checks and the ones below always pass. The dialog path is therefore taken whenever
        // "from" equals mia.lc_card in any case and args holds a controller_args object.
        if ( action != null && action.optJSONObject("args") != null && action.optJSONObject("args").optJSONObject("controller_args") != null
                && action.optJSONObject("args").optString("controller_class") != null
                && action.optString("from") != null && action.optString("from").equalsIgnoreCase("mia.lc_card")) {

            String ui_tmpl = action.optJSONObject("args").optJSONObject("controller_args").optString("ui_tmpl");
            String animation_tmpl = action.optJSONObject("args").optJSONObject("controller_args").optString("animation_tmpl");
            // Only message and custom_title pass through localization; the templates and value are
            // used verbatim.
            String message = StringUtils.localizeRaw(activity, action.optJSONObject("args").optJSONObject("controller_args").optString("message"));
            String custom_title = StringUtils.localizeRaw(activity, action.optJSONObject("args").optJSONObject("controller_args").optString("custom_title"));
            String value = action.optJSONObject("args").optJSONObject("controller_args").optString("value");

            if (ui_tmpl != null && animation_tmpl != null && value != null) {
                UIService.showActionDialog(custom_title, message, value, animation_tmpl, ui_tmpl);
                showDialog = true;
            }
        }
        if (!showDialog) {

            if (activity == null && UIService.getVisibleActivity() != null) {
                activity = UIService.getVisibleActivity();
            }
            Intent intent = null;


            // Each missing piece falls back to an empty object or null so later steps see
            // defaults; for example, an action with only args.controller_args uses that object
            // both as controller_context and as controller_args.
            JSONObject args = (action != null && action.has("args")) ? action.optJSONObject("args") : new JSONObject();
            JSONObject controller_context = (args != null && args.has("controller_context")) ? args.optJSONObject("controller_context") : ((args != null && args.has("controller_args")) ? args.optJSONObject("controller_args") : new JSONObject());
            JSONObject controller_args = (args != null && args.has("controller_args")) ? args.optJSONObject("controller_args") : new JSONObject();
            // The class name is converted from its legacy form here; a missing key leaves it null,
            // which also skips the name-matching table below.
            String controller_class = (args != null && args.has("controller_class")) ? ClassUtils.convertFromLegacyName(args.optString("controller_class")) : null;
            String controller_instance_id = (args != null && args.has("controller_instance_id")) ? args.optString("controller_instance_id") : null;


            // An instance id wins over a class name; if its lookup throws, intent stays null and
            // this branch does not retry by class.
            if (controller_instance_id != null) {
                Logger.onChannel(Channel.DEBUG, "# i have to launch an activity by component-instance");

                try {
                    intent = NavigationFactory.getInstance().getIntentByInstance(activity, controller_instance_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                Logger.onChannel(Channel.DEBUG, "# i have to launch an activity by component-class");

                try {
                    // If NavigationFactory throws, the Controller factory is asked for the class
                    // instead; if that also throws, intent is reset to null for the table below.
                    intent = NavigationFactory.getInstance().getIntentByName(activity, ClassUtils.convertFromLegacyName(controller_class));
                } catch (Exception e) {
                    try {
                        intent = new Intent(activity, Factory.of(Controller.class).getControllerClass(ClassUtils.convertFromLegacyName(controller_class)));
                    } catch (Exception e1) {
                        intent = null;
                    }
                }

                // Only when both lookups yield nothing is the name matched, first exactly against
                // known detail activities, then by lowercase substring. The first match wins: a
                // name such as StaffLocationController contains both "location" and "staff" and
                // goes to locationdetailadvancedviewcontroller, because location is tested first.
                if (intent == null) {
                    if (controller_class != null) {
                        if (controller_class.equalsIgnoreCase(NewsDetailActivity.class.getName())) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("newsdetailviewcontroller"));
                        } else if (controller_class.equalsIgnoreCase(EventDetailActivity.class.getName())) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("eventdetailviewcontroller"));
                        } else if (controller_class.equalsIgnoreCase(POIDetailActivity.class.getName())) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("poidetailviewcontroller"));
                        } else if (controller_class.equalsIgnoreCase(LocationDetailActivity.class.getName())) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("locationdetailadvancedviewcontroller"));
                        } else if (controller_class.equalsIgnoreCase(ServiceDetailActivity.class.getName())) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("servicedetailviewcontroller"));
                        } else if (controller_class.equalsIgnoreCase(StaffDetailActivity.class.getName())) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("staffdetailviewcontroller"));
                        } else if (controller_class.equalsIgnoreCase(ProductDetailActivity.class.getName())) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("productdetailviewcontroller"));
                        } else if (controller_class.equalsIgnoreCase(CourseDetailActivity.class.getName())) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("coursedetailviewcontroller"));
                        } else if (controller_class.equalsIgnoreCase(ProductDetailActivity.class.getName())) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("productdetailadvancedviewcontroller"));
                        } else if (controller_class.equalsIgnoreCase(VideoDetailActivity.class.getName())) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("videodetailviewcontroller"));
                        } else if (controller_class.toLowerCase().contains("news")) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("newsdetailviewcontroller"));
                        } else if (controller_class.toLowerCase().contains("event")) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("eventdetailviewcontroller"));
                        } else if (controller_class.toLowerCase().contains("poi")) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("poidetailviewcontroller"));
                        } else if (controller_class.toLowerCase().contains("location")) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("locationdetailadvancedviewcontroller"));
                        } else if (controller_class.toLowerCase().contains("service")) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("servicedetailviewcontroller"));
                        } else if (controller_class.toLowerCase().contains("staff")) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("staffdetailviewcontroller"));
                        } else if (controller_class.toLowerCase().contains("product")) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("productdetailviewcontroller"));
                        } else if (controller_class.toLowerCase().contains("course")) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("coursedetailviewcontroller"));
                        } else if (controller_class.toLowerCase().contains("advanced")) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("productdetailadvancedviewcontroller"));
                        } else if (controller_class.toLowerCase().contains("video")) {
                            intent = new Intent(activity, Factory.of(Controller.class).getControllerClass("videodetailviewcontroller"));
                        }
                    }
                }

            }


            try {

                // Each controller_context entry is copied into the Intent under its own key.
                if (controller_context != null && intent != null) {
                    Iterator<String> keys = controller_context.keys();

                    while (keys.hasNext()) {
                        String key = keys.next();
                        Object val = controller_context.opt(key);
                        Utils.copyBundleValue(key, val, intent);
                    }
                }
                // isChild is set to true on every launched controller, whichever path built the
                // Intent.
                Utils.copyBundleValue("isChild", true, intent);

                // controller_args is parsed by JSONParser into a LinkedTreeMap, then converted to
                // a HashMap, so Utils.copyBundleValues can write its entries as extras after the
                // context entries.
                LinkedTreeMap<String, Object> controller_args_linked = (LinkedTreeMap<String, Object>) JSONParser.getInstance().parse(controller_args.toString(), LinkedTreeMap.class);

                Utils.copyBundleValues(HashMapUtils.linkedTreeMapToHashMap(controller_args_linked), intent);

                // add to context the controller context & args
                ContextManager contextManager = new ContextManager();
                // Args are added after the context, so the merged object carries both; its
                // serialized form travels as the components_context string extra.
                contextManager.addAll(controller_context);
                contextManager.addAll(controller_args);

                String components_context = contextManager.get().toString();
                Utils.copyBundleValue("components_context", components_context, intent);

                // With an activity, the launch goes through NavigationFactory's permission-request
                // step; without one it starts directly from the stored context.
                if (activity != null) {
                    NavigationFactory.getInstance().startActivityAfterPermissionRequests(activity, intent);
                }
                else
                    context.startActivity(intent);

            } catch (Exception e) {
                // Any failure while filling or starting the Intent is only printed, so execute
                // returns without opening a screen and without calling the action listener.
                e.printStackTrace();
            }



        }
    }



}
