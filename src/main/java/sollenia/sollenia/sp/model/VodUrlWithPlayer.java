package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

/**
 * One play source: its name, its code for the parse API and its episodes as "name$url#name$url".
 */
public class VodUrlWithPlayer {

    @SerializedName("name")
    private String name;

    @SerializedName("code")
    private String code;

    @SerializedName("url")
    private String url;

    public String getName() { return name; }

    public String getCode() { return code; }

    public String getUrl() { return url; }
}
