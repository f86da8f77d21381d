package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The navigation answer: the categories shown in the category bars.
 */
public class NavResponse {

    @SerializedName("code")
    private int code;

    @SerializedName("msg")
    private String msg;

    @SerializedName("list")
    private List<TypeModel> typeList = new ArrayList<>();

    public int getCode() { return code; }

    public List<TypeModel> getTypeList() { return typeList; }
}
