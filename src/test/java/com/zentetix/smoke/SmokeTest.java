package com.zentetix.smoke;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void runs() {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new AlertDialog.Builder(a).setMessage("x").show();
        assertEquals("DEA Scanner", RuntimeEnvironment.getApplication().getString(com.zentetix.deascanner.R.string.app_name));
    }
}
