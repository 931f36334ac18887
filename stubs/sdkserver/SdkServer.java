// Stand-in for the SDK's account and payment server, which is not part of this project: a small
// HTTP server on loopback that keeps everything in memory. It answers every call of ApiClient and
// ApiService (form fields posted to <api_url><path>) with the JSON their callers read:
// {"Code":1,"Msg":...,"Data":{...}} on success, another Code with a Msg for wrong input.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SdkServer {

    private static class Account {
        final String customerId;
        String userName;
        String password = "";
        String email = "";
        boolean guest;

        Account(String customerId, String userName, boolean guest) {
            this.customerId = customerId;
            this.userName = userName;
            this.guest = guest;
        }
    }

    private static class Purchase {
        final String id;
        final Account account;
        final String productId;
        boolean verified;

        Purchase(String id, Account account, String productId) {
            this.id = id;
            this.account = account;
            this.productId = productId;
        }
    }

    /** A reply with a Code other than 1. */
    private static class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accountsByName = new HashMap<>();
    private final Map<String, Account> guestsByDevice = new HashMap<>();
    private final Map<String, Account> accountsByGoogleId = new HashMap<>();
    private final Map<String, Account> accountsByFacebookId = new HashMap<>();
    private final Map<String, Account> accountsByToken = new HashMap<>();
    private final Map<String, Purchase> purchases = new HashMap<>();
    private int lastCustomerId = 100000;
    private int lastLogId;
    private int lastPurchaseId;

    private SdkServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    /** Starts on loopback at the port of url, the api_url setting. */
    public static SdkServer start(String url) throws IOException {
        SdkServer sdkServer = new SdkServer(URI.create(url).getPort());
        sdkServer.server.start();
        return sdkServer;
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> fields = parseForm(readAll(exchange.getRequestBody()));
        JSONObject reply = new JSONObject();
        try {
            try {
                JSONObject data = answer(path, fields);
                if (data == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                reply.put("Code", 1);
                reply.put("Msg", data.has("Msg") ? data.remove("Msg") : "OK");
                reply.put("Data", data);
            } catch (Refusal refusal) {
                reply.put("Code", refusal.code);
                reply.put("Msg", refusal.getMessage());
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The Data of a successful reply (with "Msg" when it has its own), or null for an unknown path. */
    private JSONObject answer(String path, Map<String, String> fields) throws Refusal, JSONException {
        JSONObject data = new JSONObject();
        switch (path) {
            case "guest/login": {
                String deviceId = required(fields, "device_id");
                Account guest = guestsByDevice.get(deviceId);
                if (guest == null || !guest.guest) {
                    guest = newAccount("Guest" + (lastCustomerId + 1), true);
                    guestsByDevice.put(deviceId, guest);
                }
                return data.put("Token", issueToken(guest));
            }
            case "google/login":
                return data.put("Token", issueToken(socialAccount(accountsByGoogleId, required(fields, "google_id"), fields.get("email"))));
            case "facebook/login":
                required(fields, "facebook_token");
                return data.put("Token", issueToken(socialAccount(accountsByFacebookId, required(fields, "facebook_id"), fields.get("email"))));
            case "profile": {
                Account account = byToken(fields);
                return data.put("ServiceToken", UUID.randomUUID().toString()).put("CustomerId", account.customerId)
                        .put("UserName", account.userName).put("IsGuest", account.guest);
            }
            case "id/login": {
                Account account = accountsByName.get(required(fields, "username").toLowerCase());
                if (account == null || !account.password.equals(required(fields, "password"))) {
                    throw new Refusal(3, "The account or the password is wrong.");
                }
                return data.put("Token", issueToken(account));
            }
            case "id/register": {
                String userName = freeName(required(fields, "username"));
                Account account = newAccount(userName, false);
                account.password = required(fields, "password");
                account.email = required(fields, "email");
                accountsByName.put(userName.toLowerCase(), account);
                return data.put("CustomerId", account.customerId).put("Token", issueToken(account));
            }
            case "password/forgot": {
                Account account = accountsByName.get(required(fields, "username").toLowerCase());
                if (account == null || account.email.isEmpty()) {
                    throw new Refusal(4, "No account with an e-mail has this name.");
                }
                return data.put("Email", account.email);
            }
            case "id/link": {
                Account guest = guestsByDevice.get(required(fields, "device_id"));
                if (guest == null || !guest.guest) {
                    throw new Refusal(6, "There is no guest account on this device.");
                }
                String userName = freeName(required(fields, "username"));
                guest.password = required(fields, "password");
                guest.email = required(fields, "email");
                guest.userName = userName;
                guest.guest = false;
                accountsByName.put(userName.toLowerCase(), guest);
                return data.put("Msg", "The guest account is now the ID " + userName + ".");
            }
            case "install/log":
                required(fields, "device_id");
                return data.put("LogId", ++lastLogId);
            case "purchase/create": {
                Account account = byToken(fields);
                required(fields, "order_id");
                Purchase purchase = new Purchase(String.valueOf(++lastPurchaseId), account, required(fields, "product_id"));
                purchases.put(purchase.id, purchase);
                return data.put("Id", purchase.id);
            }
            case "purchase/verify": {
                Account account = byToken(fields);
                Purchase purchase = purchases.get(required(fields, "purchase_id"));
                required(fields, "purchase_token");
                if (purchase == null || purchase.account != account || !purchase.productId.equals(fields.get("product_id"))) {
                    throw new Refusal(7, "This purchase was not made by this account.");
                }
                if (purchase.verified) {
                    throw new Refusal(8, "This purchase was already delivered.");
                }
                purchase.verified = true;
                return data.put("Msg", "The purchase is verified.").put("Id", purchase.id);
            }
            default:
                return null;
        }
    }

    private Account newAccount(String userName, boolean guest) {
        return new Account(String.valueOf(++lastCustomerId), userName, guest);
    }

    private Account socialAccount(Map<String, Account> accounts, String socialId, String email) {
        Account account = accounts.get(socialId);
        if (account == null) {
            account = newAccount(email == null || email.isEmpty() ? "Player" + (lastCustomerId + 1) : email, false);
            account.email = email == null ? "" : email;
            accounts.put(socialId, account);
        }
        return account;
    }

    private String freeName(String userName) throws Refusal {
        if (accountsByName.containsKey(userName.toLowerCase())) {
            throw new Refusal(2, "The account " + userName + " already exists.");
        }
        return userName;
    }

    private String issueToken(Account account) {
        String token = UUID.randomUUID().toString();
        accountsByToken.put(token, account);
        return token;
    }

    private Account byToken(Map<String, String> fields) throws Refusal {
        Account account = accountsByToken.get(required(fields, "access_token"));
        if (account == null) {
            throw new Refusal(-2, "The access token is not valid.");
        }
        return account;
    }

    private static String required(Map<String, String> fields, String name) throws Refusal {
        String value = fields.get(name);
        if (value == null || value.isEmpty()) {
            throw new Refusal(0, "The field " + name + " is missing.");
        }
        return value;
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
