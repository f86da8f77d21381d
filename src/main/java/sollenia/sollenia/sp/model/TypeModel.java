package sollenia.sollenia.sp.model;

import com.google.gson.annotations.SerializedName;

/**
 * A category. The home screen also builds its own entries (-1 recommend, -2 private custom).
 */
public class TypeModel {

    @SerializedName("type_id")
    private int typeId;

    @SerializedName("type_name")
    private String typeName;

    /**
     * The category's filter values; null when it has no filter row.
     */
    @SerializedName("type_extend")
    private TypeExtend typeExtend;

    public int getTypeId() { return typeId; }
    public void setTypeId(int typeId) { this.typeId = typeId; }

    public String getTypeName() { return typeName; }
    public void setTypeName(String typeName) { this.typeName = typeName; }

    public TypeExtend getTypeExtend() { return typeExtend; }
}
