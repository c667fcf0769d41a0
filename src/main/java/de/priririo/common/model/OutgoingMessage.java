package de.priririo.common.model;

/* 
 * idKey (emailid)
 * contentKey (mailtext)
 * fromtoIdKey (absenderID)
 * fromtoNameKey (absender)
 * fromtoImageURLKey (pfad)
 * dateKey (time)
 */
public class OutgoingMessage extends AbstractMessage {
}
