/*
 * Builds the account-deletion POST. Each caller value is encrypted under the common key and
 * Base64-encoded. The fixed fields and the client fields from setting are then added, and
 * PostRequest sends the whole form to setting.serverUrl.
 */
package com.quasarix.otoreport.library;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The server calls that encrypt their own fields before posting them through PostRequest.
 */
public class ServerRequest {
    /**
     * Sends the account-deletion request with the same constant fields as the account-info
     * request. Each non-empty value goes encrypted and encoded under the common key.
     */
    public JSONObject sendHapusAkun(String idMember, String regid, String keterangan, String cid, String lac,
                                    String carrier, String network) {
        Encryptor edec = new Encryptor();
        HashMap<String, String> postDataParams = new HashMap<>();
        // Each pair maps a numeric form key to the argument it carries, so idMember goes under
        // 1001 and keterangan under 3001.
        String[][] fields = {{"1001", idMember}, {"1111", regid}, {"3001", keterangan}, {"2020", cid},
                {"2121", lac}, {"2222", carrier}, {"1212", network}};
        for (String[] field : fields) {
            // A null argument becomes "", and an empty value is posted as "" without encryption.
            String value = field[1] == null ? "" : field[1];
            try {
                if (!value.equals(""))
                    value = Encryptor.encode(edec.encrypt(value, ""));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            postDataParams.put(field[0], value);
        }
        postDataParams.put("G0001", "G1001");
        postDataParams.put("act", "hpsakn");
        // setting's fields are static and read at call time, so the URL is whatever the last
        // setting constructor stored.
        postDataParams.put("K0101", setting.clientKey);
        postDataParams.put("N0101", setting.clientName);
        postDataParams.put("N0111", setting.clientCode);
        postDataParams.put("V1001", "6");
        postDataParams.put("V1002", "15");
        postDataParams.put("V1003", "2");
        return new PostRequest().send(setting.serverUrl, postDataParams);
    }
}
