/*
 * Robolectric tests run the login screen, MIAApiService, logout, UIService.isLoginNeeded and the
 * post-login navigation against the local HTTP server from StandInServer, which serves the files
 * in each test's own temporary folder. standIn() points the loaded settings at that server, starts
 * the API service and keeps a UIService binder; open() builds a screen and connects it to that
 * binder. started() takes the next started intent off the shadow application's queue, so the
 * assertions follow the order of starts. logIn() and answer() run the main looper until the screen
 * or the call gives a result.
 */
package com.zentetix.miacore.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zentetix.miacore.R;
import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.api.content.Endpoint;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.objectstore.ObjectStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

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
 * Logging in on the login screen, the API service it goes through, logging out and the login gate,
 * against the stand-in sign-in service (a copy of its users file).
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * A fresh folder for each test, used as the server's root, so each test starts the server on
     * its own files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    private HttpServer server;

    private String base;

    private IBinder binder;

    @Before
    public void standIn() throws Exception {
        server = StandInServer.startOnCopies(folder.getRoot());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The fixed local server URL written in the asset is replaced by base, so routes written
        // with that URL reach this test's server.
        String settings = IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8");
        SettingsManager.createInstance(app);
        SettingsManager.getInstance().load(new JSONObject(settings.replace("http://127.0.0.1:8090", base)));
        // Set only around starting the API service; idling the main looper first lets that start
        // finish before the property is cleared.
        System.setProperty("robolectric.bindRealServices", "true");
        MIAApiService.startService(app);
        shadowOf(Looper.getMainLooper()).idle();
        System.clearProperty("robolectric.bindRealServices");
        binder = Robolectric.setupService(UIService.class).onBind(new Intent());
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private <T extends UIServiceBaseActivity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Connecting by hand and then idling runs whatever the screen posts on connection before
        // the test looks at it.
        activity.onServiceConnected(null, binder);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private LoginViewActivityNew login(Intent intent) {
        // Fails here if the next screen is not the app's login class; that class is assignable to
        // the core LoginViewActivityNew type returned.
        assertEquals(com.zentetix.deascanner.controllers.LoginViewActivityNew.class.getName(), intent.getComponent().getClassName());
        return open(com.zentetix.deascanner.controllers.LoginViewActivityNew.class, intent);
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Types the user name and password and taps login; waits for the screen to close or to show
     * a message.
     */
    private static void logIn(LoginViewActivityNew login, String username, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        TextView message = login.findViewById(R.id.login_message);
        login.findViewById(R.id.login_button).performClick();
        // The message view is read before the click so the wait can watch it; either a message or
        // the screen closing ends the wait.
        MainLooper.runUntil(() -> login.isFinishing() || message.getText().length() > 0);
    }

    /**
     * Makes the call and waits for its answer: {"success" or "error", the value}.
     */
    private static List<Object> answer(Consumer<Response> call) throws Exception {
        // The callback fills this list with the kind of answer and its value; the wait ends on the
        // first answer.
        List<Object> answer = new ArrayList<>();
        call.accept(new Response() {
            @Override public void onSuccess(Object values) { answer.add("success"); answer.add(values); }
            @Override public void onError(Object error) { answer.add("error"); answer.add(error); }
        });
        MainLooper.runUntil(() -> !answer.isEmpty());
        return answer;
    }

    private static JSONObject fields(String username, String password) {
        return new JSONObject(Map.of("username", username, "password", password));
    }

    @Test
    public void theLoginScreenTakesAUserNameAndAPasswordAndKeepsTheSession() throws Exception {
        // login() checks that the intent for the login instance targets the app's login class.
        LoginViewActivityNew login = login(NavigationFactory.getInstance().getIntentByInstance(app, "login"));
        TextView message = login.findViewById(R.id.login_message);
        // An empty password gets the login_fields_empty message.
        logIn(login, "gate1", "");
        assertEquals(app.getString(R.string.login_fields_empty), message.getText().toString());

        logIn(login, "gate1", "south-gate");
        // A wrong password shows the server's error text and keeps the screen open with no token
        // stored.
        assertEquals("wrong user name or password", message.getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(SessionProvider.haveLoginToken(app));

        // Spaces around the user name still log in as gate1, whose name is North gate.
        logIn(login, " gate1 ", "north-gate");
        assertTrue(login.isFinishing());
        assertTrue(SessionProvider.haveLoginToken(app));
        // The session token kept after login is 32 characters long.
        assertEquals(32, SessionProvider.getSessionToken(app).length());
        assertEquals("North gate", SessionProvider.sessionManager(app).get("name"));
        // Opened directly with no stored navigation, the screen just closes and starts nothing.
        assertNull(started());
    }

    @Test
    public void theApiServiceCallsByEndpointByUrlAndByRequestAndDropsCallsMadeBeforeItStarts() throws Exception {
        List<Object> dropped = new ArrayList<>();
        // A call on an instance built here by setupService never answers: dropped is still empty
        // at the end.
        Robolectric.setupService(MIAApiService.class).call(Method.POST, Endpoint.LOGIN, null, fields("gate1", "north-gate"), null, new Response() {
            @Override public void onSuccess(Object values) { dropped.add(values); }
            @Override public void onError(Object error) { dropped.add(error); }
        });
        MIAApiService api = MIAApiService.getService();
        List<Object> heard = new ArrayList<>();
        // A LOGIN subscriber hears the LOGIN reply but not the REGISTER error below, so heard ends
        // with one entry, the same reply object the caller got.
        api.subscribe(Endpoint.LOGIN, new Response() {
            @Override public void onSuccess(Object values) { heard.add(values); }
            @Override public void onError(Object error) { heard.add(error); }
        });

        List<Object> byEndpoint = answer(r -> api.call(Method.POST, Endpoint.LOGIN, null, fields("gate2", "south-gate"), null, r));
        assertEquals("success", byEndpoint.get(0));
        JSONObject reply = (JSONObject) byEndpoint.get(1);
        assertEquals(200, reply.getInt("code"));
        assertEquals("South gate", reply.getJSONObject("body").getJSONObject("user").getString("name"));
        assertEquals(List.of(reply), heard);

        // With no endpoint the full URL is used, and userid is passed in the last JSONObject; the
        // cart for that user is empty.
        List<Object> byUrl = answer(r -> api.call(Method.GET, null, base + "/v2/ecommerce/cart.php", null, null, new JSONObject(Map.of("userid", "deascanner")), r));
        assertEquals(0, ((JSONObject) byUrl.get(1)).getJSONObject("body").getInt("count"));

        // A Request built from the REGISTER route; GATE1 clashes with the existing gate1, so the
        // server answers 409 and onError receives the reply.
        List<Object> byRequest = answer(r -> api.call(new Request(Method.POST.getValue(), api.getApiProvider().getRoute(Endpoint.REGISTER), null, fields("GATE1", "x"), null, r)));
        assertEquals("error", byRequest.get(0));
        assertEquals(409, ((JSONObject) byRequest.get(1)).getInt("code"));
        assertEquals("the user name GATE1 is taken", ((JSONObject) byRequest.get(1)).getJSONObject("body").getString("error"));
        assertEquals(1, heard.size());
        assertTrue(dropped.isEmpty());
    }

    @Test
    public void logoutForgetsTheUserAndRegeneratesTheCartSession() throws Exception {
        // Logs in through MIAUserSessionManager directly, without the login screen.
        answer(r -> MIAUserSessionManager.getInstance(app).login(fields("gate2", "south-gate"), r));
        assertTrue(SessionProvider.haveLoginToken(app));
        ObjectStore store = new ObjectStore(app);
        store.store("cart_session_id", "session-before-logout");
        // Creates the cart service before logout; the test then waits for cart_session_id to
        // disappear.
        Robolectric.setupService(MIAShopCartService.class);

        SessionProvider.logout(app);
        assertFalse(SessionProvider.haveLoginToken(app));
        assertTrue(UserData.getInstance(app).getAllUserData().isEmpty());
        assertEquals("LoginViewActivityNew", SessionProvider.sessionManager(app).get("activity"));
        // The cart session is removed asynchronously, so the test waits for it.
        MainLooper.runUntil(() -> !store.contains("cart_session_id"));
        assertFalse(store.contains("cart_session_id"));
    }

    @Test
    public void aScreenThatNeedsALoginOpensUnderTheLoginAndIsShownAfterIt() throws Exception {
        DashBoardActivity dashboard = open(DashBoardActivity.class, new Intent());
        Intent scanner = NavigationFactory.getInstance().getIntentByInstance(app, "scanner");
        // The scanner needs a login: starting it queues the login first and the scanner intent
        // right after it.
        dashboard.startActivity(scanner);
        LoginViewActivityNew login = login(started());
        assertEquals("scanner", started().getStringExtra("instance_id"));
        assertNull(started());

        logIn(login, "gate2", "south-gate");
        assertTrue(login.isFinishing());
        // Closing the login starts nothing more, since the scanner was already started under it.
        assertNull(started());
        // Now that a token is kept, the scanner starts with no login in front of it.
        dashboard.startActivity(NavigationFactory.getInstance().getIntentByInstance(app, "scanner"));
        assertEquals("scanner", started().getStringExtra("instance_id"));
        assertNull(started());
    }

    @Test
    public void theGateAsksForALoginWhenTheIntentSaysSoAndNoTokenIsKept() throws Exception {
        UIService service = Robolectric.setupService(UIService.class);
        Intent internal = new Intent().putExtra("has_internal_login", "yes");
        // Before any token is stored, has_internal_login yes asks for a login.
        assertTrue(service.isLoginNeeded(internal));
        assertFalse(service.isLoginNeeded(new Intent().putExtra("has_login", "NO")));
        assertFalse(service.isLoginNeeded(new Intent().putExtra("has_login", "YES").putExtra("activity_name", "facebookregistrationactivity")));
        HashMap<String, String> session = new HashMap<>();
        session.put(UserData.KEY_TOKEN, "t");
        UserData.getInstance(app).storeUserData(session);
        // With a token stored under KEY_TOKEN, the same intent no longer needs a login.
        assertFalse(service.isLoginNeeded(internal));
    }

    @Test
    public void afterLoginTheScreenOpensTheNavigationKeptAtStartUpOrTheWaitingMoreRow() throws Exception {
        ObjectStore store = new ObjectStore(app);
        // These are the keys the splash fills when a login is required at start-up; after logging
        // in, the login screen opens this class with these extras and then removes the class key.
        store.store("storedNavigationClassForPostLogin", DashBoardActivity.class.getName());
        HashMap<String, Object> extras = new HashMap<>();
        extras.put("isPushOpened", "YES");
        store.storeMap("storedNavigationBundleForPostLogin", extras);
        LoginViewActivityNew atStartUp = login(new Intent(app, com.zentetix.deascanner.controllers.LoginViewActivityNew.class));
        logIn(atStartUp, "gate1", "north-gate");
        Intent navigation = started();
        assertEquals(DashBoardActivity.class.getName(), navigation.getComponent().getClassName());
        assertEquals("YES", navigation.getStringExtra("isPushOpened"));
        assertFalse(store.contains("storedNavigationClassForPostLogin"));
        assertTrue(atStartUp.isFinishing());

        // Deleting the user data drops the token, so the More row below needs a login again.
        UserData.getInstance(app).deleteUserData();
        // Marks the second controller in the settings active; the test then taps the second row of
        // the More list.
        SettingsManager.getInstance().getAllControllers().get(1).put("active", "YES");
        MIAMoreActivity more = open(MIAMoreActivity.class, new Intent(app, MIAMoreActivity.class));
        RecyclerView rows = more.findViewById(R.id.recycler);
        // A RecyclerView creates its rows only during layout, so it is measured and laid out at
        // 480 by 800 before the row is tapped.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        LoginViewActivityNew fromMore = login(started());
        // Unlike starting the scanner directly, the tap queues only the login; the row's screen
        // starts once the login succeeds.
        assertNull(started());
        logIn(fromMore, "gate1", "north-gate");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("scanner", started().getStringExtra("instance_id"));
        assertTrue(fromMore.isFinishing());
    }

    @Test
    public void backReturnsUnderTheLoginClosingTheScreenThatNeededItUnlessBackIsDisabled() throws Exception {
        DashBoardActivity dashboard = open(DashBoardActivity.class, new Intent());
        dashboard.startActivity(NavigationFactory.getInstance().getIntentByInstance(app, "scanner"));
        LoginViewActivityNew gate = login(started());
        // Discards the scanner intent queued after the login.
        started();
        gate.onBackPressed();
        Intent back = started();
        assertEquals(DashBoardActivity.class.getName(), back.getComponent().getClassName());
        // Back from the login returns to the dashboard with FLAG_ACTIVITY_CLEAR_TOP and closes the
        // login.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(gate.isFinishing());

        // With both arguments false, back only closes the login and starts nothing.
        UIServiceBaseActivity.uiservice.launchLoginActivity(false, false);
        LoginViewActivityNew overMore = login(started());
        overMore.onBackPressed();
        assertNull(started());
        assertTrue(overMore.isFinishing());

        // With both arguments true, back leaves the login open.
        UIServiceBaseActivity.uiservice.launchLoginActivity(true, true);
        LoginViewActivityNew required = login(started());
        required.onBackPressed();
        assertFalse(required.isFinishing());
    }
}
