package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the cloud OCR service behind RecognitionService (the fallback recognition):
 * POST <base>/processBusinessCard?language=... with the image as body and HTTP Basic credentials
 * of the app id and password it accepts (part_set1). It recognises the image with tesseract and
 * answers the card's fields as business-card XML; bad credentials get 401 "Unauthorized".
 */
public class CloudOcrServer {
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern WEB = Pattern.compile("(https?://|www\\.)\\S+", Pattern.CASE_INSENSITIVE);
    private static final Pattern PHONE = Pattern.compile("\\+?\\d[\\d ()./-]{5,}\\d");
    private static final Pattern COMPANY = Pattern.compile("\\b(Inc|Ltd|LLC|GmbH|Corp|Company|Co)\\b\\.?", Pattern.CASE_INSENSITIVE);
    private static final Pattern JOB = Pattern.compile("\\b(Manager|Director|Engineer|Officer|President|CEO|CTO|Head|Consultant|Developer|Assistant)\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern ADDRESS = Pattern.compile("\\d+\\s+\\w+.*\\b(Street|St|Avenue|Ave|Road|Rd|Lane|Blvd|Way|Square)\\b", Pattern.CASE_INSENSITIVE);

    private final String appId;
    private final String password;
    private HttpServer server;

    public CloudOcrServer(String appId, String password) {
        this.appId = appId;
        this.password = password;
    }

    /** The id and password of res/xml/server_settings.xml (part_set1). */
    public CloudOcrServer() {
        this("bcr-reader", "bcr-reader-pwd");
    }

    /** port 0 takes a free one. */
    public CloudOcrServer start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/processBusinessCard", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try (HttpExchange ex = exchange) {
            String expected = "Basic " + Base64.getEncoder().encodeToString((appId + ":" + password).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, "Unauthorized");
                return;
            }
            String query = ex.getRequestURI().getRawQuery();
            Matcher lang = Pattern.compile("(^|&)language=([^&]*)").matcher(query == null ? "" : query);
            String language = lang.find() ? URLDecoder.decode(lang.group(2), "UTF-8") : "English";
            language = language.replace("PortugueseStandard", "Portuguese").replace("ChinesePRC", "ChineseSimplified")
                    .replace("ChineseTaiwan", "ChineseTraditional");
            byte[] image = ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            reply(ex, 200, toXml(Tesseract.recognize(image, language)));
        } catch (Exception e) {
            System.err.println("cloud-ocr-server: " + e);
        }
    }

    private static void reply(HttpExchange ex, int code, String body) throws Exception {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The fields found in the text: the first line is the name, the others by their look. */
    private static String toXml(String text) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String line : text.split("\n")) {
            line = line.trim();
            Matcher m;
            if (line.isEmpty())
                continue;
            if (fields.isEmpty())
                fields.put("Name", line);
            else if ((m = EMAIL.matcher(line)).find())
                fields.putIfAbsent("Email", m.group());
            else if ((m = WEB.matcher(line)).find())
                fields.putIfAbsent("Web", m.group());
            else if ((m = PHONE.matcher(line)).find())
                fields.putIfAbsent(line.matches("(?i).*\\bmob.*") ? "Mobile" : line.matches("(?i).*\\bfax.*") ? "Fax" : "Phone", m.group());
            else if (ADDRESS.matcher(line).find())
                fields.putIfAbsent("Address", line);
            else if (COMPANY.matcher(line).find())
                fields.putIfAbsent("Company", line);
            else if (JOB.matcher(line).find())
                fields.putIfAbsent("Job", line);
        }
        fields.put("Text", text.trim());
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><document><businessCard>");
        for (Map.Entry<String, String> field : fields.entrySet())
            xml.append("<field type=\"").append(field.getKey()).append("\"><value>").append(escape(field.getValue())).append("</value></field>");
        return xml.append("</businessCard></document>").toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
