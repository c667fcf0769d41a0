/*
 * Shared string keys, date patterns, result codes and build-time flags used by the activities. The
 * activities put the extra names into launching intents and read them back from the received
 * extras, so the sender and the receiver must use the same constant. MainActivity and
 * MessageComposeActivity use the extra keys this way, for example to mark a launch from the home
 * screen or to pass a person id and name. The class is a plain holder with no state or methods.
 */
package de.priririo.common;

public class IPriririoConstants {
	public final static String SECTIONS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final String LAUNCHED_FROM_MAIN_ACTIVITY_EXTRA = "launchedFromMainActivity";
	public static final String USERNAME_PREFERENCE = "username";
	public static final String PASSWORD_PREFERENCE = "password";
	public static final String USERROLE_PREFERENCE = "userrole";
	public static final String PORTAL_PREFERENCE = "portal";
	public static final String FIRST_START = "firstStart";
	public static final String UNREAD_MESSAGES_COUNT_PREFERENCE = "unreadMessagesCount";
	public static final String REGISTRATION_ID_PEREFERENCE = "registrationId";
	public static final String REGISTRATION_ERROR_PEREFERENCE = "registrationError";
	// extras used when launching animal activities
	public static final String ANIMAL_ID_EXTRA = "animalId";
	public static final String IS_FAVORITES_EXTRA = "isFavorites";
	public static final String BREED_ID_EXTRA = "breedId";
	public static final String ANIMAL_NAME_EXTRA = "animalName";
	public static final String ANIMAL_RACE_EXTRA = "animalRace";
	public static final String ANIMAL_OWNER_EXTRA = "animalOwner";
	public static final String NOT_SELECTABLE_ANIMAL_OWNER_EXTRA = "animalOwnerNotSelectable";
	public static final String NOT_SELECTABLE_ANIMAL_ID_EXTRA = "notSelectableAnimalId";

	// extras used when launching contact activities
	public static final String PERSON_ID_EXTRA = "personId";
	public static final String PERSON_NAME_EXTRA = "personName";
	public static final String PICK_CONTACT_EXTRA = "pickContact";

	// used when launching message activities
	public static final String MESSAGE_ID_EXTRA = "messageId";
	public static final String MESSAGE_SUBJECT_EXTRA = "subject";
	public static final String MESSAGE_CONTENT_EXTRA = "content";

	
	public static final String IS_INBOX_EXTRA = "inbox";
	/**
	 * Pattern strings in SimpleDateFormat style: MMMMM gives the full month name, and H is an
	 * unpadded hour from 0 to 23.
	 */
	public static final String DATE_FORMATTER_FORMAT = "dd. MMMMM yyyy";
	public static final String ANIMAL_DETAILS_DATE_PARSER_FORMAT = "dd.MM.yyyy";
	/**
	 * Parser patterns must match the incoming text exactly, including the colon separators, which
	 * differ from the dot-separated display patterns.
	 */
	public static final String PERSON_DETAILS_DATE_PARSER_FORMAT = "yyyy:MM:dd";
	public static final String MESSAGE_DETAILS_DATE_FORMATTER_FORMAT = "dd. MMMMM yyyy    H:mm";
	public static final String MESSAGE_DATE_PARSER_FORMAT = "yyyy:MM:dd:HH:mm";
	public static final String LIST_DATE_FORMATTER_FORMAT = "dd. MMMMM yyyy";

	/**
	 * Result codes that a message screen can report back to its caller; they must stay distinct
	 * from each other.
	 */
	public static final int MESSAGE_DELETED_RESULT = 1;
	public static final int MESSAGE_READ_RESULT = 2;

	public static final String VIDEO_URL_EXTRA = "videoUrl";
	public static final int VIDEO_URL_TAG = 888;

	/**
	 * Compile-time constants, so any branch guarded by them is fixed when the app is built.
	 */
	public static final boolean SHOW_IMAGE_ENABLED = false;
	public static final boolean SHOW_VIDEO_ENABLED = true;

}
