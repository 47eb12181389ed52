package com.zentetix.miacore.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.zentetix.miacore.R;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The root of the tab-bar navigation: one tab for each of the app's controllers before the
 * "moreviewcontroller" entry, then a More tab for that entry, which opens MIAMoreActivity with
 * the rest. A tab opens its controller's screen (as a tab, extra isTab); a tab whose controller
 * has no screen is refused and the current tab stays. The first tab's screen opens at start, then
 * the push the splash hands on over it.
 */
public class AppTabBarActivity extends UIServiceBaseActivity implements MIATabHost.OnBeforeTabChangedListener {

    private static AppTabBarActivity instance;

    private MIATabHost tabHost;

    private List<? extends Map<String, String>> tabs;

    private boolean started;

    /**
     * The tab bar while it is open, else null.
     */
    public static AppTabBarActivity getAppTabBarActivity() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        started = savedInstanceState != null;
        setContentView(R.layout.tab_bar);
        tabHost = (MIATabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        tabs = NavigationFactory.getInstance().getControllers(this);
        for (int i = 0; i < tabs.size(); i++) {
            if (isMore(tabs.get(i))) {
                tabs = tabs.subList(0, i + 1);
                break;
            }
        }
        for (Map<String, String> tab : tabs) {
            tabHost.addTab(tabHost.newTabSpec(String.valueOf(tabHost.getTabWidget().getTabCount()))
                    .setIndicator(NavigationHelper.getTitle(this, tab))
                    .setContent(new TabHost.TabContentFactory() {
                        @Override
                        public View createTabContent(String tag) {
                            return new View(AppTabBarActivity.this);
                        }
                    }));
        }
        tabHost.setOnBeforeTabChangedListener(this);
        if (!tabs.isEmpty()) {
            tabHost.setCurrentTabForced(0);
        }
    }

    /**
     * At the first connection to the UI service: opens the first tab's screen, then queues the push
     * of the extra pushDetailParams (from the splash), which the service shows over it.
     */
    @Override
    protected void onUIServiceBound() {
        if (started) {
            return;
        }
        started = true;
        if (!tabs.isEmpty()) {
            onBeforeTabChanged(0);
        }
        String push = getIntent().getStringExtra("pushDetailParams");
        if (push != null) {
            HashMap<String, String> params = JSONParser.getInstance().parse(push, HashMap.class);
            UIService.addPushToStack(this, params.get("c"), params);
        }
    }

    /**
     * Opens the tab's screen and selects the tab, or refuses it when its controller has no
     * screen.
     */
    @Override
    public void onBeforeTabChanged(int index) {
        Map<String, String> tab = tabs.get(index);
        Intent intent = NavigationFactory.getInstance().getIntent(this, tab);
        if (intent == null && isMore(tab)) {
            intent = new Intent(this, MIAMoreActivity.class);
            Utils.copyBundleValues(tab, intent);
        }
        if (intent == null) {
            return;
        }
        Utils.copyBundleValue("isTab", true, intent);
        startActivity(intent);
        tabHost.setCurrentTabForced(index);
    }

    private static boolean isMore(Map<String, String> controller) {
        return "moreviewcontroller".equalsIgnoreCase(controller.get("controller"));
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
