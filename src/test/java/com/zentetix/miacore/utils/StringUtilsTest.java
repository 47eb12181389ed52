package com.zentetix.miacore.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void textsResolveToStringResourcesOrStayAsTheyAre() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("DEA Scanner", StringUtils.localize(context, "App Name"));
        assertEquals("DEA Scanner", StringUtils.localizeRaw(context, "app_name"));
        assertEquals("App Name", StringUtils.localizeRaw(context, "App Name"));
        assertEquals("No such text", StringUtils.localize(context, "No such text"));
    }
}
