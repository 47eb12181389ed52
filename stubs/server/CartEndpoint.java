package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the shop's cart server, {@code /v2/ecommerce/cart.php}: carts kept in memory by
 * session id, items taken from the products file, count (the quantities added up) and total
 * computed from the rows. A request without a session id, or with {@code regenerate_session=1},
 * gets a new session. {@code task} is one of add, update, remove, emptycart and checkout; without
 * one the cart is read. A success reply is {@code {"code": 200, "session_id", "count", "currency",
 * "total", "items"}}; a failure is {@code {"code": 400, "error"}}. Checkout names a page to pay on
 * ({@code redirect}); payment is a billing service that is not rebuilt, so that page always
 * answers unpaid.
 */
class CartEndpoint implements HttpHandler {

    static final String PATH = "/v2/ecommerce/cart.php";

    static final String PAYMENT_PATH = "/v2/ecommerce/pay.php";

    private final String currency;

    private final Map<String, Map<String, Object>> products = new HashMap<String, Map<String, Object>>();

    private final Map<String, List<Map<String, Object>>> carts = new HashMap<String, List<Map<String, Object>>>();

    private long lastId;

    @SuppressWarnings("unchecked")
    CartEndpoint(File productsFile) throws IOException {
        Map<String, Object> file = StandInServer.readJson(productsFile, Map.class);
        currency = (String) file.get("currency");
        for (Map<String, Object> product : (List<Map<String, Object>>) file.get("products")) {
            products.put((String) product.get("uniqueid"), product);
        }
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandInServer.params(exchange);
        String session = params.get("session_id");
        if (session == null || session.isEmpty() || "1".equals(params.get("regenerate_session"))) {
            session = UUID.randomUUID().toString().replace("-", "");
        }
        if (!carts.containsKey(session)) carts.put(session, new ArrayList<Map<String, Object>>());
        List<Map<String, Object>> rows = carts.get(session);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        String task = params.containsKey("task") ? params.get("task") : "";
        String error = null;
        if (task.equals("add")) {
            error = add(rows, params, reply);
        } else if (task.equals("update") || task.equals("remove")) {
            Map<String, Object> row = find(rows, params.get("itemid"));
            if (row == null) {
                error = "no such item";
            } else if (task.equals("remove") || toInt(params.get("qty")) <= 0) {
                rows.remove(row);
            } else {
                row.put("qty", String.valueOf(toInt(params.get("qty"))));
            }
        } else if (task.equals("emptycart")) {
            rows.clear();
        } else if (task.equals("checkout")) {
            if (rows.isEmpty()) {
                error = "the cart is empty";
            } else if (!params.containsKey("token") || params.get("token").isEmpty()) {
                error = "login required";
            } else {
                reply.put("redirect", "http://" + exchange.getRequestHeaders().getFirst("Host") + PAYMENT_PATH + "?order=" + newId());
            }
        } else if (!task.isEmpty()) {
            error = "unknown task " + task;
        }
        if (error != null) {
            reply.clear();
            reply.put("code", 400);
            reply.put("error", error);
        } else {
            reply.put("code", 200);
            reply.put("session_id", session);
            putCart(rows, reply);
        }
        StandInServer.replyJson(exchange, reply);
    }

    /**
     * The payment page that checkout names: it never reports payment.
     */
    HttpHandler paymentPage() {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> params = StandInServer.params(exchange);
                Map<String, Object> reply = new LinkedHashMap<String, Object>();
                reply.put("order", params.get("order"));
                reply.put("status", "unpaid");
                StandInServer.replyJson(exchange, reply);
            }
        };
    }

    /**
     * Adds qty of the product to its row (with force_qty_increase=1) or sets it, making the row if
     * there is none; the row goes in the reply as added_item.
     */
    private String add(List<Map<String, Object>> rows, Map<String, String> params, Map<String, Object> reply) {
        Map<String, Object> product = products.get(params.get("productid"));
        if (product == null) return "no such product";
        int qty = Math.max(1, toInt(params.get("qty")));
        Map<String, Object> row = null;
        for (Map<String, Object> r : rows) {
            if (r.get("productid").equals(params.get("productid"))) row = r;
        }
        if (row == null) {
            row = new LinkedHashMap<String, Object>(product);
            row.put("productid", product.get("uniqueid"));
            // Row ids are 12 hex digits, so the app can use them as list row ids.
            row.put("uniqueid", String.format("%012x", 0xca0000000000L + newId()));
            row.put("qty", "0");
            rows.add(row);
        }
        if ("1".equals(params.get("force_qty_increase"))) qty += toInt((String) row.get("qty"));
        row.put("qty", String.valueOf(qty));
        reply.put("added_item", row);
        return null;
    }

    private void putCart(List<Map<String, Object>> rows, Map<String, Object> reply) {
        int count = 0;
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> row : rows) {
            int qty = toInt((String) row.get("qty"));
            count += qty;
            total = total.add(new BigDecimal((String) row.get("price")).multiply(BigDecimal.valueOf(qty)));
        }
        reply.put("count", count);
        reply.put("currency", currency);
        reply.put("total", total.setScale(2).toPlainString());
        reply.put("items", rows);
    }

    private static Map<String, Object> find(List<Map<String, Object>> rows, String itemId) {
        for (Map<String, Object> row : rows) {
            if (row.get("uniqueid").equals(itemId)) return row;
        }
        return null;
    }

    private static int toInt(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private long newId() {
        return ++lastId;
    }
}
