/*
 * Builds the built-in component provider from a literal name-to-class map and passes it to
 * Factory, whose initialize creates one instance of this factory. A name is resolved by
 * getComponentClass, which goes through Factory.lookup: custom providers are tried first, the one
 * added last first, and this map only when none of them has the name. Provider stores the keys
 * lowercased and lowercases each query, so "MIA.Button" finds the same class as "mia.button". A
 * name found nowhere yields null rather than an error.
 */
package com.zentetix.miacore.provider.factories;

import com.zentetix.miacore.components.MIAActionBarComponent;
import com.zentetix.miacore.components.MIAAlertViewComponent;
import com.zentetix.miacore.components.MIAAuthenticationComponent;
import com.zentetix.miacore.components.MIABang;
import com.zentetix.miacore.components.MIAButtonComponent;
import com.zentetix.miacore.components.MIAContainerEvents;
import com.zentetix.miacore.components.MIAContainerLoader;
import com.zentetix.miacore.components.MIAContainerResumeComponent;
import com.zentetix.miacore.components.MIAContextComponent;
import com.zentetix.miacore.components.MIAControllerHost;
import com.zentetix.miacore.components.MIADataSource;
import com.zentetix.miacore.components.MIADataSourceFilter;
import com.zentetix.miacore.components.MIADetailSegueComponent;
import com.zentetix.miacore.components.MIADictionaryManager;
import com.zentetix.miacore.components.MIAErrorDecoder;
import com.zentetix.miacore.components.MIAExpandableLabel;
import com.zentetix.miacore.components.MIAFormComponent;
import com.zentetix.miacore.components.MIAHeadingButtonComponent;
import com.zentetix.miacore.components.MIANoDataViewComponent;
import com.zentetix.miacore.components.MIAPagerComponent;
import com.zentetix.miacore.components.MIASquidComponent;
import com.zentetix.miacore.components.MIAStringManagerComponent;
import com.zentetix.miacore.components.MIAStringValidatorComponent;
import com.zentetix.miacore.components.MIATextButtonComponent;
import com.zentetix.miacore.components.MIATimestampComponent;
import com.zentetix.miacore.components.MIAUILabelComponent;
import com.zentetix.miacore.components.MIAValue;
import com.zentetix.miacore.components.attendances.MIAAttendanceError;
import com.zentetix.miacore.components.attendances.MIAAttendanceEvents;
import com.zentetix.miacore.components.attendances.MIAAttendanceRegistrar;
import com.zentetix.miacore.components.attendances.MIAAttendanceTicketSync;
import com.zentetix.miacore.components.attendances.MIAAttendanceTickets;
import com.zentetix.miacore.components.favorites.MIAFavorites;
import com.zentetix.miacore.components.navbar.MIANavbarStyler;
import com.zentetix.miacore.components.recycler.MIALoadMoreComponent;
import com.zentetix.miacore.components.recycler.MIARecyclerViewComponent;
import com.zentetix.miacore.components.recycler.MIARecyclerViewHeaderComponent;
import com.zentetix.miacore.components.recycler.wrapped.MIAWrappedRecyclerViewComponent;
import com.zentetix.miacore.components.viewmodels.MIAViewModelComponent;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Provider;

import java.util.HashMap;

/**
 * The factory of components: turns the "name" of a component in a container's configuration
 * into the component class to build: "mia." and the class's name in snake case without its MIA
 * prefix and Component suffix (the navbar styler keeps the name the code looks it up by); apps add
 * theirs with a custom provider.
 */
public class Component extends Factory {

    public Component() {
        // The map only seeds the Provider, which copies each entry under a lowercased key. Two
        // keys that differ only in case would end up in the same slot, and the one copied last
        // would win.
        super(new Provider(new HashMap<String, Class<?>>() {
            {
                // Example of the naming rule: MIAActionBarComponent loses MIA and Component,
                // giving ActionBar, which becomes action_bar in snake case, so the name is
                // "mia.action_bar".
                put("mia.action_bar", MIAActionBarComponent.class);
                put("mia.alert_view", MIAAlertViewComponent.class);
                // Classes without the Component suffix lose only the MIA prefix, so
                // MIAAttendanceError becomes "mia.attendance_error" and MIABang becomes
                // "mia.bang".
                put("mia.attendance_error", MIAAttendanceError.class);
                put("mia.attendance_events", MIAAttendanceEvents.class);
                put("mia.attendance_registrar", MIAAttendanceRegistrar.class);
                put("mia.attendance_ticket_sync", MIAAttendanceTicketSync.class);
                put("mia.attendance_tickets", MIAAttendanceTickets.class);
                put("mia.authentication", MIAAuthenticationComponent.class);
                put("mia.bang", MIABang.class);
                put("mia.button", MIAButtonComponent.class);
                put("mia.container_events", MIAContainerEvents.class);
                put("mia.container_loader", MIAContainerLoader.class);
                put("mia.container_resume", MIAContainerResumeComponent.class);
                put("mia.context", MIAContextComponent.class);
                put("mia.controller_host", MIAControllerHost.class);
                put("mia.data_source", MIADataSource.class);
                put("mia.data_source_filter", MIADataSourceFilter.class);
                put("mia.detail_segue", MIADetailSegueComponent.class);
                put("mia.dictionary_manager", MIADictionaryManager.class);
                put("mia.error_decoder", MIAErrorDecoder.class);
                put("mia.expandable_label", MIAExpandableLabel.class);
                put("mia.favorites", MIAFavorites.class);
                put("mia.form", MIAFormComponent.class);
                put("mia.heading_button", MIAHeadingButtonComponent.class);
                put("mia.load_more", MIALoadMoreComponent.class);
                put("mia.no_data_view", MIANoDataViewComponent.class);
                put("mia.pager", MIAPagerComponent.class);
                put("mia.recycler_view", MIARecyclerViewComponent.class);
                put("mia.recycler_view_header", MIARecyclerViewHeaderComponent.class);
                put("mia.squid", MIASquidComponent.class);
                put("mia.string_manager", MIAStringManagerComponent.class);
                put("mia.string_validator", MIAStringValidatorComponent.class);
                put("mia.text_button", MIATextButtonComponent.class);
                put("mia.timestamp", MIATimestampComponent.class);
                // An acronym counts as a single word, so MIAUILabelComponent becomes
                // "mia.ui_label", not "mia.u_i_label".
                put("mia.ui_label", MIAUILabelComponent.class);
                put("mia.value", MIAValue.class);
                put("mia.wrapped_recycler_view", MIAWrappedRecyclerViewComponent.class);
                // This entry, like the one after it, has no "mia." prefix, so a configuration must
                // use exactly this name (in any case) to get this class.
                put("std_navbar_styler", MIANavbarStyler.class);
                // MIAViewModelComponent is registered as "view_model", without the "mia." prefix
                // the other snake-case names carry.
                put("view_model", MIAViewModelComponent.class);
            }
        }));
    }

    /**
     * The component class registered under name, ignoring case, or null when none is.
     */
    public Class<?> getComponentClass(String name) {
        // Because custom providers are searched before this map, an app can register one of these
        // same names to have its own class returned in place of the built-in one.
        return lookup(name);
    }
}
