package de.priririo.common.model;

/* 
 * subject (betreff)
 * content (mailtext)
 * fromtoid (absenderID)
 * fromtoName (absender)
 * fromtoImageURL (pfad)
 * date (time)
 * status (status)
 * read (gelesen)
 */
public class IncomingMessage extends AbstractMessage {
}
