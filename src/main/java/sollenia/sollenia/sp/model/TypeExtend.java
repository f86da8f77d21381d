/*
 * Gson target for a category's class, area and year filter values.
 */
package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

/**
 * A category's filter values, each a comma-separated list.
 */
public class TypeExtend {

    /**
     * Named classType because class is a Java keyword; SerializedName maps it to the JSON key.
     */
    @SerializedName("class")
    private String classType;

    @SerializedName("area")
    private String area;

    @SerializedName("year")
    private String year;

    public String getClassType() { return classType; }

    public String getArea() { return area; }

    public String getYear() { return year; }
}
