// Stand-in for the app's server (not the real one): answers the screen's two requests on 127.0.0.1
// from the members in stubs/members.json, using the app's own Encryptor.
package server;

import com.quasarix.otoreport.library.Encryptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class AppServer {
    private static final String[] MEMBER_FIELDS = {"saldo", "komisi", "poin", "nama", "flashnews"};
    private final HttpServer http;
    private final JSONObject data;
    /** The lowest client version (V1001, V1002, V1003) that is served; by default the app's own. */
    public int[] minVersion;
    /** Recorded deletion requests: member id -> reason, cell id, area code, carrier, network. */
    public final Map<String, String[]> requests = new HashMap<>();

    /** Listens on 127.0.0.1 at the given port, or at a free one for 0. */
    public AppServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/members.json")), StandardCharsets.UTF_8));
        JSONArray version = data.getJSONArray("minversion");
        minVersion = new int[]{version.getInt(0), version.getInt(1), version.getInt(2)};
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status = 200;
        try {
            Map<String, String> params = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            body = reply(params).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            status = 400;
            body = String.valueOf(ex).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private synchronized JSONObject reply(Map<String, String> p) throws Exception {
        JSONObject r = new JSONObject();
        String act = p.get("act");
        String id = decrypt(p.get("1001"), "");
        JSONObject member = id == null ? null : data.getJSONObject("members").optJSONObject(id);
        int[] version = {Integer.parseInt(p.get("V1001")), Integer.parseInt(p.get("V1002")), Integer.parseInt(p.get("V1003"))};
        if (Arrays.compare(version, minVersion) < 0) {
            r.put("0101", encrypt("Pembaruan tersedia"));
            r.put("0102", encrypt("Versi aplikasi Anda sudah tidak didukung. Perbarui aplikasi untuk melanjutkan."));
            r.put("0103", encrypt("Perbarui"));
        } else if (member == null || "txthpsakn".equals(act) && !id.equals(decrypt(p.get("1011"), member.getString("kunci")))) {
            r.put("0001", "04");
            r.put("0101", encrypt("Sesi berakhir"));
            r.put("0102", encrypt("Sesi Anda tidak berlaku lagi. Silakan masuk kembali."));
        } else if ("txthpsakn".equals(act)) {
            r.put("desc", data.getString("desc"));
            for (String field : MEMBER_FIELDS) r.put(field, member.getString(field));
        } else if ("hpsakn".equals(act)) {
            String reason = decrypt(p.get("3001"), "");
            String failure = reason == null || reason.isEmpty() ? "Alasan wajib diisi"
                    : requests.containsKey(id) ? "Permintaan hapus akun " + id + " sudah tercatat" : null;
            if (failure != null) {
                r.put("0001", "01");
                r.put("0101", encrypt(failure));
            } else {
                requests.put(id, new String[]{reason, decrypt(p.get("2020"), ""), decrypt(p.get("2121"), ""),
                        decrypt(p.get("2222"), ""), decrypt(p.get("1212"), "")});
                r.put("0001", "00");
                r.put("0101", encrypt("<b>Permintaan diterima</b><br>Akun " + id + " (" + member.getString("nama")
                        + ") akan dihapus dalam 3 x 24 jam."));
            }
        }
        return r;
    }

    private static String encrypt(String text) throws Exception {
        return Encryptor.encode(new Encryptor().encrypt(text, ""));
    }

    /** The plain text, or null when the field is missing or not encrypted under this key. */
    private static String decrypt(String field, String key) {
        try {
            return new String(new Encryptor().decrypt(field, key), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }
}
