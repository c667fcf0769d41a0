/*
 * Holds the fields that incoming and outgoing messages share and maps them to ORMLite database
 * columns. Each static string is a key paired with one field; the sender fields (fromto) name the
 * other party of the message.
 */
package de.priririo.common.model;

import com.j256.ormlite.field.DatabaseField;

public class AbstractMessage {
    public static final String statusKey = "status";
    public static final String readKey = "gelesen";
    public static final String idKey = "emailid";
    public static final String fromtoNameKey = "absender";
    public static final String fromtoImageURLKey = "pfad";
    public static final String fromtoIdKey = "absenderID";
    public static final String subjectKey = "betreff";
    public static final String contentKey = "mailtext";
    public static final String dateKey = "time";

    /**
     * The id is a primary key that the caller supplies, not one the database generates, so saving
     * two messages with the same id targets the same row.
     */
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public int fromtoId;
    @DatabaseField(canBeNull = false)
    public String fromtoName;
    @DatabaseField(canBeNull = false)
    public String fromtoImageURL;
    @DatabaseField(canBeNull = false)
    public String subject;
    @DatabaseField(canBeNull = false)
    public String content;
    @DatabaseField(canBeNull = false)
    public String date;
    @DatabaseField
    public boolean read;
    @DatabaseField
    public int status;

    /**
     * Renders the message as its body text alone.
     */
    @Override
    public String toString() {
        return this.content;
    }
}
