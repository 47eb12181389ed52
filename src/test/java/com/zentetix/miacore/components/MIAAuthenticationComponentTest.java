/*
 * Runs the authentication component inside a real container activity against a local HTTP server.
 * setUp starts that server, with StandInServer.startOnCopies working on files in a temporary
 * folder, and points the loaded settings at its port. It registers the recorder component, starts
 * the API service and builds the activity from a JSON configuration that wires each auth signal to
 * a recorder. Each test calls an auth receptor and runs the main looper until a recorder holds the
 * expected count. It then checks the recorded values in order, along with the session state kept
 * by SessionProvider, UserData and ObjectStore.
 */
package com.zentetix.miacore.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ComponentContainerActivity;
import com.zentetix.miacore.core.MainLooper;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Provider;
import com.zentetix.miacore.provider.factories.Component;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/**
 * The authentication component (mia.authentication) against the stand-in sign-in service (a copy
 * of its users file): its login and sign-up signals, the session's status and data, and logout.
 * Each recorder takes, in order, the values of the signals wired to it.
 */
@RunWith(RobolectricTestRunner.class)
public class MIAAuthenticationComponentTest {

    /**
     * A fresh folder for each test holds the server's copied files, so a sign-up written to
     * users.json in one test is gone in the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private HttpServer server;

    private MIABaseContainer container;

    private MIABaseComponent auth;

    @Before
    public void open() throws Exception {
        // Started first because its bound port must be written into the settings before anything
        // reads them.
        server = StandInServer.startOnCopies(folder.getRoot());
        String settings = IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8");
        SettingsManager.createInstance(app);
        // Every occurrence of the fixed local address in the asset settings is swapped for the
        // server's real port, so API calls reach this server.
        SettingsManager.getInstance().load(new JSONObject(settings.replace("http://127.0.0.1:8090", "http://127.0.0.1:" + server.getAddress().getPort())));
        // Maps the name test.recorder to the Recorder class; this must happen before the activity
        // is built, or the configuration could not create its recorders.
        Factory.of(Component.class).addCustomProvider(new Provider(new HashMap<String, Class<?>>() {
            { put("test.recorder", ComponentContainerTest.Recorder.class); }
        }));
        // The system property is JVM-wide, so it is set only around starting the API service and
        // cleared right after.
        System.setProperty("robolectric.bindRealServices", "true");
        MIAApiService.startService(app);
        // Runs the main-looper work queued while the service starts.
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");

        // Each pair names an auth signal and the recorder uid that takes it. login_status_change
        // appears twice, so both the login and signup recorders take it. A recorder keeps values
        // in firing order, not in table order.
        String[][] wires = {
                {"auth.will_login", "login"}, {"auth.did_login", "login"}, {"auth.did_login_payload", "login"},
                {"auth.login_status_change", "login"}, {"auth.login_error", "login"}, {"auth.login_did_end", "login"},
                {"auth.will_signup", "signup"}, {"auth.did_signup", "signup"}, {"auth.login_status_change", "signup"},
                {"auth.signup_error", "signup"}, {"auth.signup_did_end", "signup"},
                {"auth.will_logout", "logout"}, {"auth.logout_did_end", "logout"}, {"auth.did_logout", "logout"},
                {"auth.status", "status"}, {"login_data", "data"}};
        StringBuilder junctions = new StringBuilder();
        for (String[] wire : wires) {
            // A comma goes before every entry but the first. The first pair yields
            // {sender:'a',signal:'auth.will_login',receiver:'login',receptor:'r_take'}.
            junctions.append(junctions.length() == 0 ? "" : ",").append("{sender:'a',signal:'").append(wire[0])
                    .append("',receiver:'").append(wire[1]).append("',receptor:'r_take'}");
        }
        // The recorder with uid form carries target_uid 'a', so it receives messages the auth
        // component sends to the components targeting it.
        String configuration = "{components:[{name:'mia.authentication',uid:'a',args:{authentication_channel:'mia.default_auth'}},"
                + "{name:'test.recorder',uid:'login'},{name:'test.recorder',uid:'signup'},{name:'test.recorder',uid:'logout'},"
                + "{name:'test.recorder',uid:'status'},{name:'test.recorder',uid:'data'},{name:'test.recorder',uid:'form',target_uid:'a'}],"
                + "junctions:[" + junctions + "]}";
        ComponentContainerActivity screen = Robolectric.buildActivity(ComponentContainerActivity.class,
                new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "test").putExtra("controller_args", configuration)).setup().get();
        // The UI service binder is handed to the activity by hand, and the idle lets the container
        // fragment and its components finish starting.
        screen.onServiceConnected(null, Robolectric.setupService(UIService.class).onBind(new Intent()));
        shadowOf(Looper.getMainLooper()).idle();
        container = (MIABaseContainer) screen.getSupportFragmentManager().getFragments().get(0);
        // Kept for the helpers, which call its receptors directly.
        auth = container.getComponentByName("mia.authentication");
    }

    @After
    public void stop() {
        // Zero means the server closes at once, without waiting for open exchanges.
        server.stop(0);
    }

    private ComponentContainerTest.Recorder recorder(String uid) {
        return (ComponentContainerTest.Recorder) container.getComponentById(uid);
    }

    /**
     * Calls the receptor and waits until the recorder has taken count values.
     */
    private void callAndWait(String receptor, Object value, String recorder, int count) throws Exception {
        auth.getReceptorExplById(receptor).getImpl().call(value);
        // Counts are cumulative, because recorders are never cleared within a test. A second login
        // waits for 8, which is the 3 values from the failed login plus 5 more.
        MainLooper.runUntil(() -> recorder(recorder).taken.size() >= count);
    }

    /**
     * Arguments alternate key and value. An odd count makes pairs[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static JSONObject fields(String... pairs) throws Exception {
        JSONObject fields = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) fields.put(pairs[i], pairs[i + 1]);
        return fields;
    }

    @Test
    public void loginFiresItsSignalsAndTheSessionAnswersStatusDataAndLogout() throws Exception {
        callAndWait("auth.login", fields("username", "gate1", "password", "south-gate"), "login", 3);
        // A wrong password yields will_login, then the error text from login_error, then
        // login_did_end.
        assertEquals(Arrays.asList(null, "wrong user name or password", null), recorder("login").taken);
        // Recorded as 0 while no one is logged in (checked below).
        callAndWait("auth.request_status", null, "status", 1);

        callAndWait("auth.login", fields("username", "gate1", "password", "north-gate"), "login", 8);
        JSONObject payload = (JSONObject) recorder("login").taken.get(5);
        // The five values after the first three come from will_login, did_login, did_login_payload
        // (the payload at index 5), login_status_change with 2, and login_did_end.
        assertEquals(Arrays.asList(null, null, payload, 2, null), recorder("login").taken.subList(3, 8));
        assertEquals("North gate", payload.getJSONObject("user").getString("name"));
        // The payload token is the one SessionProvider stored for the session.
        assertEquals(SessionProvider.getSessionToken(app), payload.getString("token"));
        callAndWait("auth.request_status", null, "status", 2);
        assertEquals(Arrays.asList(0, 2), recorder("status").taken);

        callAndWait("req_login_data", null, "data", 1);
        assertEquals("gate1@scanner.example", ((JSONObject) recorder("data").taken.get(0)).getString("email"));
        // A dataRequested message sent to 'a' makes it answer dataChanged to the form recorder,
        // since that recorder targets 'a'.
        container.getDispatcher().dispatchMessage("a", new MessageModel(null, null, "dataRequested"));
        MessageModel answer = recorder("form").messages.get(0);
        assertEquals("dataChanged", answer.getTrigger_event());
        assertEquals(payload.getString("token"), ((JSONObject) answer.getMessage()).getString(UserData.KEY_TOKEN));

        // The cart service is set up and a cart session id is stored, so logout has a cart session
        // to remove.
        Robolectric.setupService(MIAShopCartService.class);
        ObjectStore store = new ObjectStore(app);
        store.store("cart_session_id", "session-before-logout");
        callAndWait("auth.logout", null, "logout", 3);
        assertEquals(Arrays.asList(null, null, null), recorder("logout").taken);
        assertFalse(SessionProvider.haveLoginToken(app));
        // The removal happens after the logout signals, so the looper is run until the key is
        // gone.
        MainLooper.runUntil(() -> !store.contains("cart_session_id"));
        assertFalse(store.contains("cart_session_id"));
        callAndWait("auth.request_status", null, "status", 3);
        // After logout the status falls back to 0.
        assertEquals(0, recorder("status").taken.get(2));
    }

    @Test
    public void signUpAddsTheUserAndLogsInUnlessTheNameIsTaken() throws Exception {
        callAndWait("auth.signup", fields("username", "Gate2", "password", "any"), "signup", 3);
        // A taken name yields will_signup, the signup_error text and signup_did_end, and no user
        // is added.
        assertEquals(Arrays.asList(null, "the user name Gate2 is taken", null), recorder("signup").taken);

        callAndWait("auth.signup", fields("username", "gate3", "password", "west-gate", "name", "West gate"), "signup", 7);
        JSONObject payload = (JSONObject) recorder("signup").taken.get(4);
        // A successful sign-up adds will_signup, did_signup (the payload at index 4),
        // login_status_change with 2 (logged in) and signup_did_end.
        assertEquals(Arrays.asList(null, payload, 2, null), recorder("signup").taken.subList(3, 7));
        assertEquals("West gate", UserData.getInstance(app).getAllUserData().get("name"));
        assertTrue(SessionProvider.haveLoginToken(app));
        // The new user was written into the users.json copy in the temporary folder.
        String users = new String(Files.readAllBytes(new File(folder.getRoot(), "users.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(users.contains("\"west-gate\""));
    }
}
