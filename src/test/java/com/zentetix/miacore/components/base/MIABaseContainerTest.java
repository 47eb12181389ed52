/*
 * Checks how MIABaseContainer routes signals through junctions, when components are reported
 * ready, and how base components react to runtime receptors and style rules. Sender declares one
 * signal and has a view, while Receiver declares one receptor that collects every value it gets.
 * Most containers are built from a junction configuration alone, with no activity, so that
 * linking, enabling and unlinking can be driven directly. The tests that need fragments or views
 * attach the component to a real Robolectric activity.
 */
package com.zentetix.miacore.components.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zentetix.miacore.junctions.MIAJunctionProcessor;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MIABaseContainerTest {

    /**
     * The signal id s_sent is paired with the name "sent", and fireSignal uses that name.
     */
    @Signals({@Signal({"s_sent", "sent"})})
    public static class Sender extends MIABaseComponent {
        boolean ready;
        @Override public boolean hasUI() { return true; }
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) { return new View(getActivity()); }
        @Override public Object onMessageReceived(String uid, String name, Object message) { return null; }
        // Records that the container called back once every component had reported ready.
        @Override public void onComponentsReady() { ready = true; }
    }

    /**
     * The receptor id r_take is routed to the private method named "take".
     */
    @Receptors({@Receptor({"r_take", "take"})})
    public static class Receiver extends MIABaseComponent {
        ArrayList<Object> taken = new ArrayList<>();
        @Override public boolean hasUI() { return false; }
        @Override public Object onMessageReceived(String uid, String name, Object message) { return null; }
        private void take(Object value) { taken.add(value); }
    }

    /**
     * Two junctions from a: one to b, and one to t, which the test below expects never to be
     * linked.
     */
    private static final String JUNCTIONS = "[{sender:'a',signal:'s_sent',receiver:'b',receptor:'r_take'},"
            + "{sender:'a',signal:'s_sent',receiver:'t',receptor:'r_take'}]";

    /**
     * Only the junctions are configured, so components must be added and linkJunctions called
     * before signals flow.
     */
    private MIABaseContainer container(String junctions) throws Exception {
        MIABaseContainer container = new MIABaseContainer();
        container.setConfiguration(new JSONObject("{junctions:" + junctions + "}"));
        return container;
    }

    @Test
    public void signalReachesReceptorWhileLinkedAndEnabled() throws Exception {
        MIABaseContainer container = container(JUNCTIONS);
        MIABaseComponent sender = container.addComponent(Sender.class, new JSONObject("{uid:'a'}"));
        Receiver receiver = (Receiver) container.addComponent(Receiver.class, new JSONObject("{uid:'b'}"));
        // A target_uid switches junctions off, so this one is never linked.
        Receiver targeting = (Receiver) container.addComponent(Receiver.class, new JSONObject("{uid:'t',target_uid:'a'}"));
        container.linkJunctions();

        // Firing "SENT" still reaches b, so the signal name is matched regardless of case.
        sender.fireSignal("SENT", "one");
        container.setEnabled(false);
        sender.fireSignal("sent", "dropped");
        container.setEnabled(true);
        // Unlinking from a new processor still cuts the link, because it acts on the listed
        // components.
        new MIAJunctionProcessor().unlinkJunctions(new JSONArray(JUNCTIONS), new ArrayList<>(Arrays.asList(sender, receiver)));
        sender.fireSignal("sent", "unlinked");

        // Only the first value arrives: the second was dropped while the container was disabled,
        // and the third after unlinking.
        assertEquals(Arrays.asList("one"), receiver.taken);
        assertTrue(targeting.taken.isEmpty());
    }

    @Test
    public void componentsReadyOnceAllReported() throws Exception {
        MIABaseContainer container = container(JUNCTIONS);
        Sender sender = (Sender) container.addComponent(Sender.class, new JSONObject("{uid:'a'}"));
        MIABaseComponent receiver = container.addComponent(Receiver.class, new JSONObject("{uid:'b'}"));

        // One of two components reporting ready is not enough to call onComponentsReady.
        sender.componentIsReady();
        assertFalse(sender.ready);
        receiver.componentIsReady();
        assertTrue(sender.ready);
    }

    /**
     * Sender never calls componentIsReady itself, so readiness here comes only from the view being
     * drawn.
     */
    @Test
    public void aShownComponentIsReadyAtItsFirstDraw() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Sender sender = (Sender) container("[]").addComponent(Sender.class, new JSONObject("{uid:'a'}"));
        FrameLayout root = new FrameLayout(activity);
        root.setId(View.generateViewId());
        activity.setContentView(root);
        // The root view is set before the fragment is added, so the component has it when it is
        // drawn.
        sender.setRootView(root);
        activity.getSupportFragmentManager().beginTransaction().add(root.getId(), sender).commitNow();
        // Running the main looper lets the posted draw happen, and that draw marks the component
        // ready.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sender.ready);
    }

    @Test
    public void uiRuntimeReceptorsChangeRootVisibility() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The junction loops a back to itself, into r_hide_on, which Sender does not declare.
        MIABaseContainer container = container("[{sender:'a',signal:'s_sent',receiver:'a',receptor:'r_hide_on'}]");
        MIABaseComponent sender = container.addComponent(Sender.class, new JSONObject("{uid:'a'}"));
        container.linkJunctions();
        View root = new View(activity);
        sender.setRootView(root);
        activity.getSupportFragmentManager().beginTransaction().add(sender, "a").commitNow();

        // A non-null value hides the root view (GONE), and null shows it again (VISIBLE).
        sender.fireSignal("sent", "x");
        assertEquals(View.GONE, root.getVisibility());
        sender.fireSignal("sent", null);
        assertEquals(View.VISIBLE, root.getVisibility());
    }

    @Test
    public void styleRulesReachRootAndTaggedViews() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout holder = new FrameLayout(activity);
        TextView title = new TextView(activity);
        title.setTag("title");
        holder.addView(title);
        Sender sender = new Sender();
        sender.setComponent(new JSONObject("{uid:'a',args:{}}"));
        // The '#' rule styles the root view and a key matches a view by its tag. 'missing' matches
        // no view and is skipped without failing. Colours are accepted with or without a leading
        // '#'.
        sender.setRules(new JSONObject("{'#':{'background-color':'FF0000','border-radius':'4'},title:{color:'#00FF00'},missing:{color:'0000FF'}}"));

        sender.styleComponent(holder);

        // The root's background becomes a GradientDrawable holding FF0000, which equals Color.RED
        // with full alpha.
        assertEquals(Color.RED, ((GradientDrawable) holder.getBackground()).getColor().getDefaultColor());
        assertEquals(Color.GREEN, title.getCurrentTextColor());
    }
}
