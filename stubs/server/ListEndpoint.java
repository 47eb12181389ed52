package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the content server's paged list, {@code /v2/content/list.php}: the rows of the
 * list file ({@code list.json}, beside the products file), those whose fields equal every other parameter given (e.g. {@code category=music}),
 * {@code limit} at a time (10 by default) from page {@code page} (1 by default). The reply is
 * {@code {"data": [rows], "next"}}, next being the link to the following page (the same
 * parameters with the next page number), or {@code "EOF"} after the last.
 */
class ListEndpoint implements HttpHandler {

    static final String PATH = "/v2/content/list.php";

    private final List<Map<String, Object>> rows;

    @SuppressWarnings("unchecked")
    ListEndpoint(File listFile) throws IOException {
        rows = (List<Map<String, Object>>) StandInServer.readJson(listFile, Map.class).get("rows");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.params(exchange);
        int page = Math.max(1, toInt(params.remove("page"), 1));
        int limit = Math.max(1, toInt(params.remove("limit"), 10));
        List<Map<String, Object>> matching = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : rows) {
            boolean matches = true;
            for (Map.Entry<String, String> param : params.entrySet()) {
                matches &= param.getValue().equals(String.valueOf(row.get(param.getKey())));
            }
            if (matches) matching.add(row);
        }
        int from = Math.min(matching.size(), (page - 1) * limit);
        int to = Math.min(matching.size(), from + limit);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("data", matching.subList(from, to));
        if (to < matching.size()) {
            StringBuilder next = new StringBuilder("http://" + exchange.getRequestHeaders().getFirst("Host") + PATH + "?page=" + (page + 1) + "&limit=" + limit);
            for (Map.Entry<String, String> param : params.entrySet()) {
                next.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            reply.put("next", next.toString());
        } else {
            reply.put("next", "EOF");
        }
        StandInServer.replyJson(exchange, reply);
    }

    private static int toInt(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
