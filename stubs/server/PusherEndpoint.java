package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the push service's read receipts, {@code /pusher.php}: the app sends one (a GET,
 * {@code task=read} with userid, i, token, dtoken, device_id, install_id and platform) when it is
 * opened from a push notification. Each receipt is recorded (its parameters, in
 * {@link StandInServer#readReceipts}) and printed, and answered {@code {"code": 200}}; any other
 * task gets {@code {"code": 400, "error"}}.
 */
class PusherEndpoint implements HttpHandler {

    static final String PATH = "/pusher.php";

    static final List<Map<String, String>> RECEIPTS = new CopyOnWriteArrayList<Map<String, String>>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.params(exchange);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        if ("read".equals(params.get("task"))) {
            RECEIPTS.add(params);
            System.out.println("Read receipt: " + params);
            reply.put("code", 200);
        } else {
            reply.put("code", 400);
            reply.put("error", "unknown task " + params.get("task"));
        }
        StandInServer.replyJson(exchange, reply);
    }
}
