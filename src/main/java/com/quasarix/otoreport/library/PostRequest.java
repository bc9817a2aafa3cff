/*
 * Builds a form-encoded POST body from a map, sends it over HttpURLConnection and parses the whole
 * reply as one JSON object, turning every failure into null.
 */
package com.quasarix.otoreport.library;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * Posts form fields to the server and reads its JSON reply.
 */
public class PostRequest {
    /**
     * Returns the reply, or null when the server can't be reached or the reply is not JSON.
     */
    public JSONObject send(String requestURL, HashMap<String, String> postDataParams) {
        try {
            StringBuilder body = new StringBuilder();
            // Pairs follow the HashMap's iteration order and are joined with '&', so an empty map
            // sends an empty body. A null key or value makes URLEncoder throw, which ends in null.
            for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
            // Connecting and reading may each take up to 15 seconds, so a silent server blocks the
            // calling thread for about 30 seconds. On Android this call cannot run on the main
            // thread.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for error statuses such as 400, so such replies also yield
            // null rather than their body.
            try (InputStream is = conn.getInputStream(); Scanner scanner = new Scanner(is, "UTF-8")) {
                // The \A delimiter makes the whole stream one token. An empty reply throws
                // NoSuchElementException and a non-JSON reply throws JSONException, and both are
                // caught below.
                return new JSONObject(scanner.useDelimiter("\\A").next());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
