/*
 * A stand-in for the cloud card service, which can't be had here. It is a small HTTPS server run
 * in its own JVM, on 127.0.0.1 with a self-signed certificate, serving every endpoint the SDK
 * calls. It answers in the service's own shape but never accepts a key or a login: the licence
 * details and the activation refuse every key, every processing call answers with the
 * authorization refused, and every subscription request answers 401.
 *
 * Usage: java stubs.cardservice.CardServiceStandIn <port> <pkcs12 key store> (password changeit).
 * Port 0 takes a free port. It prints "CardServiceStandIn listening on <port>" once ready, then
 * one line per request (method, path, auth scheme, body parts with their sizes, status), and
 * exits when its standard input closes.
 */
package stubs.cardservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CardServiceStandIn {

    private static final String CARD_PROCESSOR = "/CSSNService/CardProcessor/";
    private static final String REFUSAL = "Invalid license key. Authorization refused.";
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: CardServiceStandIn <port> <pkcs12 key store>");
            System.exit(2);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", CardServiceStandIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("CardServiceStandIn listening on " + server.getAddress().getPort());
        System.out.flush();

        // The launcher holds the other end of standard input; when it closes, the server ends.
        while (System.in.read() != -1) {
            // keep serving
        }
        server.stop(0);
        System.exit(0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();

        int status;
        String answer;
        if (path.startsWith(CARD_PROCESSOR + "GetLicenseDetails")) {
            status = 200;
            answer = json(licenseRefused());
        } else if (path.startsWith(CARD_PROCESSOR + "ActivateLicenseKey/")) {
            status = 200;
            answer = json(activationRefused());
        } else if (path.startsWith(CARD_PROCESSOR)) {
            Map<String, Object> refused = processingRefused(path.substring(CARD_PROCESSOR.length()));
            status = refused == null ? 404 : 200;
            answer = refused == null ? "" : json(refused);
        } else if (path.endsWith("/subscriptions")) {
            // No login is valid: the list of the caller's subscriptions is empty.
            status = 401;
            answer = "[]";
        } else if (path.contains("/Document/") || path.endsWith("/Document")) {
            status = 401;
            Map<String, Object> denied = new LinkedHashMap<>();
            denied.put("Message", "Authorization has been denied for this request.");
            answer = json(denied);
        } else {
            status = 404;
            answer = "";
        }

        log(exchange, path + (query == null ? "" : "?" + query), body, status);

        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The licence details of a refused key: every feature off, the authorization code negative. */
    private static Map<String, Object> licenseRefused() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("AccountStatus", false);
        m.put("AddressVerification", false);
        m.put("AssureIDAllowed", false);
        m.put("BarcodeAllowed", false);
        m.put("BarcodeProcesses", "");
        m.put("CompanyName", "");
        m.put("CustomerName", "");
        m.put("DriversLicenseAllowed", false);
        m.put("DriversLicenseProcesses", "");
        m.put("Email", "");
        m.put("FacialAllowed", false);
        m.put("InsuranceAllowed", false);
        m.put("InsuranceProcesses", "");
        m.put("IsLicenseKeyActivated", false);
        m.put("PassportAllowed", false);
        m.put("PassportProcesses", "");
        m.put("ResponseCodeAuthorization", "-1");
        m.put("ResponseMessageAuthorization", REFUSAL);
        m.put("SoftwareProvider", "");
        m.put("WebResponseCode", "-1");
        m.put("WebResponseDescription", REFUSAL);
        return m;
    }

    private static Map<String, Object> activationRefused() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("IsLicenseKeyActivated", false);
        m.put("IsLicenseKeyActivatedDesc", "The license key is not activated.");
        m.put("WebResponseCode", -1);
        m.put("WebResponseDescription", REFUSAL);
        return m;
    }

    /**
     * The answer of a processing endpoint with the authorization refused: the authorization code
     * and message, and the other result codes of that card type present and empty. Null for an
     * endpoint the service does not have.
     */
    private static Map<String, Object> processingRefused(String endpoint) {
        String name = endpoint.contains("/") ? endpoint.substring(0, endpoint.indexOf('/')) : endpoint;
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ResponseCodeAuthorization", "-1");
        m.put("ResponseMessageAuthorization", REFUSAL);
        switch (name) {
            case "ProcessDriversLicense":
            case "ProcessDLDuplex":
            case "ProcessDLDuplexBS":
                m.put("ResponseCodeAutoDetectState", "");
                m.put("ResponseCodeAutoDetectStateDesc", "");
                m.put("ResponseCodeProcState", "");
                m.put("ResponseCodeProcStateDesc", "");
                m.put("ResponseCodeProcBarcode", "");
                break;
            case "ProcessMedInsuranceCard":
                m.put("ResponseCodeProcMedicalCard", "");
                m.put("ResponseCodeProcMedicalCardDesc", "");
                break;
            case "ProcessPassport":
                m.put("ResponseCodeProcPassport", "");
                m.put("ResponseCodeProcPassportDesc", "");
                break;
            case "FacialMatch":
                m.put("FacialMatch", false);
                m.put("FacialMatchConfidenceRating", "");
                m.put("TransactionId", "");
                break;
            default:
                return null;
        }
        m.put("WebResponseCode", "");
        m.put("WebResponseDescription", "");
        return m;
    }

    /** One line per request: method, path, auth scheme, the body (its parts) with sizes, status. */
    private static void log(HttpExchange exchange, String path, byte[] body, int status) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String scheme = auth == null || auth.trim().isEmpty() ? "none" : auth.trim().split(" ")[0];
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String bodyText;
        if (body.length == 0) {
            bodyText = "body=none";
        } else if (type != null && type.startsWith("multipart/")) {
            bodyText = "parts=" + String.join(",", parts(type, body));
        } else {
            bodyText = "body=" + (type == null ? "?" : type) + ":" + body.length;
        }
        synchronized (System.out) {
            System.out.println(exchange.getRequestMethod() + " " + path + " auth=" + scheme + " "
                    + bodyText + " -> " + status);
            System.out.flush();
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    /** Each part of a multipart body as name(filename)=size in bytes. */
    private static List<String> parts(String type, byte[] body) {
        List<String> parts = new ArrayList<>();
        Matcher b = BOUNDARY.matcher(type);
        if (!b.find()) {
            parts.add("?:" + body.length);
            return parts;
        }
        // ISO-8859-1 keeps one char per byte, so string lengths are byte counts.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        String[] pieces = text.split(Pattern.quote(delimiter));
        for (int i = 1; i < pieces.length; i++) {
            String piece = pieces[i];
            if (piece.startsWith("--")) {
                break;
            }
            int headersEnd = piece.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            String headers = piece.substring(0, headersEnd);
            int size = piece.length() - headersEnd - 4 - (piece.endsWith("\r\n") ? 2 : 0);
            Matcher n = NAME.matcher(headers);
            Matcher f = FILE_NAME.matcher(headers);
            parts.add((n.find() ? n.group(1) : "?") + (f.find() ? "(" + f.group(1) + ")" : "") + "=" + size);
        }
        return parts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String json(Map<String, Object> map) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(quote(e.getKey())).append(':');
            Object v = e.getValue();
            sb.append(v instanceof String ? quote((String) v) : String.valueOf(v));
        }
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
