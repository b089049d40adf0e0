package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the vendor's recognition and account server that OCRServerManager talks to, on its
 * wire format: request code, language, param (k=v lines) and image; reply result code (-1 done,
 * other codes errors) and text. "012" recognises the image with tesseract. For credits it is a
 * billing stand-in: every account is unpaid (used 0, total 0) until a test calls setCredits. For
 * corporate keys and coupons it is a licence server that always refuses.
 */
public class VendorServer {
    private final ServerSocket serverSocket;
    private final Map<String, int[]> credits = new HashMap<String, int[]>();

    private VendorServer(int port) throws Exception {
        serverSocket = new ServerSocket(port);
        Thread thread = new Thread(this::serve, "vendor-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** port 0 takes a free one. */
    public static VendorServer start(int port) throws Exception {
        return new VendorServer(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws Exception {
        serverSocket.close();
    }

    /** For tests only: the credits of an account. */
    public synchronized void setCredits(String email, int used, int total) {
        credits.put(email.toLowerCase(), new int[]{used, total});
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                new Thread(() -> handle(socket)).start();
            } catch (Exception e) {
                return;
            }
        }
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            String code = in.readUTF();
            String language = in.readUTF();
            Map<String, String> param = parse(in.readUTF());
            byte[] image = new byte[in.readInt()];
            in.readFully(image);
            String[] reply = answer(code, language, param, image);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeInt(Integer.parseInt(reply[0]));
            out.writeUTF(reply[1]);
            out.flush();
        } catch (Exception e) {
            System.err.println("vendor-server: " + e);
        }
    }

    private String[] answer(String code, String language, Map<String, String> param, byte[] image) throws Exception {
        String email = param.getOrDefault("email", "").toLowerCase();
        switch (code) {
            case "012":
                return new String[]{"-1", Tesseract.recognize(image, language)};
            case "122": {
                String key = param.getOrDefault("key", "");
                if (!key.isEmpty() && !"universal_key".equals(key))
                    return new String[]{"1", "Key not found"};
                int[] c;
                synchronized (this) {
                    c = credits.getOrDefault(email, new int[]{0, 0});
                }
                return new String[]{"-1", "used=" + c[0] + "\ntotal=" + c[1] + "\nbilling=1"};
            }
            case "anu":
                return new String[]{"-1", "billing=1"};
            case "pup":
                return new String[]{"-1", "ok"};
            case "gck":
                return new String[]{"1", "Key not issued"};
            case "sck":
                return new String[]{"1", "No key for this account"};
            case "usc":
                return new String[]{"1", "025"};
            default:
                return new String[]{"1", "Unknown request " + code};
        }
    }

    private static Map<String, String> parse(String param) {
        Map<String, String> map = new HashMap<String, String>();
        for (String line : param.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0)
                map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        return map;
    }
}
