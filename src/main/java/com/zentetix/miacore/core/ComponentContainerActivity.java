package com.zentetix.miacore.core;

import android.os.Bundle;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.utils.ConfigurationUtils;

/**
 * The screen of a component container ("ComponentContainerViewController"): the container that
 * its configuration describes (the intent's controller_args, else the stored controller of its
 * instance id), in the screen's frame.
 */
public class ComponentContainerActivity extends ZenteTixActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateContentView();
    }

    @Override
    public void onCreateContentView() {
        setContentView(R.layout.component_container, R.id.container_frame);
        String instanceId = ConfigurationUtils.getInstanceId(getIntent());
        MIABaseContainer container = MIABaseContainer.newInstance();
        container.setConfiguration(ConfigurationUtils.getConfiguration(getIntent(), this));
        container.setInstanceId(instanceId);
        getSupportFragmentManager().beginTransaction().replace(R.id.container_frame, container, instanceId).commitNow();
        hideProgressDialog();
    }
}
