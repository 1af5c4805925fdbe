/*
 * Holds the fields of a JSON update reply: a code, a version and a URL. parse fills this same
 * object in place and reports whether it succeeded.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.task;

import org.json.JSONObject;

public class AdblockUpdateResponse {

    private int code;
    private int version;
    private String url;
    public AdblockUpdateResponse() {
        version = 0;
        url = "";
    }
    private void setCode(int code) {
        this.code = code;
    }
    private void setUrl(String url) {
        this.url = url;
    }
    public int getCode() {
        return code;
    }
    public void setVersion(int version) {
        this.version = version;
    }


    /**
     * "code" is required, so malformed JSON or a missing or non-integer code returns false. "ver"
     * defaults to 0 when absent, and "url" keeps its earlier value, initially "", when absent. For
     * example {"code":0,"ver":12} sets code 0 and version 12. Fields set before a failure stay
     * set.
     */
    public boolean parse(String content) {
        boolean parsed = false;
        try {
            JSONObject json = new JSONObject(content);
            AdblockUpdateResponse response = this;
            response.setCode(json.getInt("code"));
            if (json.has("ver")) {
                version = json.getInt("ver");
            } else {
                version = 0;
            }
            if (json.has("url")) {
                response.setUrl(json.getString("url"));
            }
            parsed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parsed;
    }
    public int getVersion() {
        return version;
    }
    public String getUrl() {
        return url;
    }
}
