/*
 * Describes a contact stored through ORMLite, with the picture kept both as a URL and as a
 * serialized byte buffer. The static strings are the keys paired with the id, image URL, name,
 * location and zip code fields.
 */
package de.priririo.common.model;

import android.graphics.Bitmap;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class Contact {
    public static final String idKey = "pID";
    public static final String imageURLKey = "pfad";
    public static final String nameKey = "name";
    public static final String locationKey = "ort";
    public static final String zipcodeKey = "plz";

    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public String imageURL;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    public byte[] imageBuffer;
    @DatabaseField(canBeNull = false)
    public String name;
    @DatabaseField
    public String zipcode;
    @DatabaseField
    public String location;

    /**
     * This field has no column, so it is lost on reload and must be rebuilt, for example from
     * imageBuffer.
     */
    public Bitmap image;
}
