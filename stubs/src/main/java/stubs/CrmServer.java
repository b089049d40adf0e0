package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Stand-in for the CRM that CardData.sendToCrm reaches (provider bcr2crm) at the URL of the CRM
 * settings: a POST of the contact as a form (name=…&company=…), with HTTP basic authorization.
 * It checks the one user name and password given at start (401 otherwise), stores the contact as
 * "field=value" lines in the file <id>.txt under its folder and answers the new contact's id.
 */
public class CrmServer {
    private final HttpServer server;
    private final File storeDir;
    private final String authorization;

    private CrmServer(int port, File storeDir, String user, String password) throws Exception {
        this.storeDir = storeDir;
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        storeDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** port 0 takes a free one. */
    public static CrmServer start(int port, File storeDir, String user, String password) throws Exception {
        return new CrmServer(port, storeDir, user, password);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        try (HttpExchange ex = exchange) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String answer;
            int code;
            if (!authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                answer = "Unauthorized";
            } else if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                answer = "POST a contact";
            } else {
                StringBuilder contact = new StringBuilder();
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    contact.append(URLDecoder.decode(kv[0], StandardCharsets.UTF_8)).append('=')
                            .append(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "").append('\n');
                }
                code = 200;
                answer = String.valueOf(store(contact.toString()));
            }
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            System.err.println("CrmServer: " + e);
        }
    }

    private synchronized int store(String contact) throws Exception {
        int id = 1;
        while (new File(storeDir, id + ".txt").exists())
            id++;
        Files.write(new File(storeDir, id + ".txt").toPath(), contact.getBytes(StandardCharsets.UTF_8));
        return id;
    }
}
