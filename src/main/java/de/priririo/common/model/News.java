/*
 * Describes one news feed entry stored through ORMLite. Every value, including the timestamp and
 * contact id, is kept as a string, and each field has a matching static key string.
 */
package de.priririo.common.model;

import android.graphics.Bitmap;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class News {
	public static final String typeKey = "type";
    public static final String timestampKey = "time";
    public static final String contactIdKey = "contact_id";
    public static final String contactNameKey = "contact_name";
    public static final String sexKey = "geschlecht";
    /**
     * The imageURL field pairs with the key "hash", not with a URL-style key.
     */
    public static final String imageURLKey = "hash";
    public static final String refIdsKey = "ref_id";
    public static final String refNamesKey = "ref_name";

    /**
     * The database assigns this id when the entry is created, so entries carry no id of their own
     * before saving.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String type;
    @DatabaseField
    public String timestamp;
    @DatabaseField
    public String contactId;
    @DatabaseField
    public String contactName;
    @DatabaseField
    public String sex;
    @DatabaseField
    public String imageURL;
    /**
     * The referenced ids and names are each held in a single string, not in a list.
     */
    @DatabaseField
	public String refIds;
    @DatabaseField
	public String refNames;
    /**
     * This field has no column; only imageBuffer persists the picture.
     */
    public Bitmap image;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public byte[] imageBuffer;
}
