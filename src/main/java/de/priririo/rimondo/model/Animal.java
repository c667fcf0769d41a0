/*
 * Describes one animal as a flat record that ORMLite maps to a database table. The animal's own
 * data, its parentage, and the breeder, owner and rider contact details are all columns of the
 * same row. Alongside the fields sits a string key constant for each field from id to association,
 * and also for imageCount and videoCount. isFavorite, image and imageBuffer have no key constant.
 */
package de.priririo.rimondo.model;

import android.graphics.Bitmap;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class Animal {
	/**
	 * The keys are plain strings, and nothing in this class reads them. Several differ from their
	 * field name, such as raceKey "rname" for race and sexKey "geschlecht" for sex, so renaming a
	 * field does not change its key.
	 */
	public static final String idKey = "ID";
	public static final String nameKey = "name";
	public static final String imageURLKey = "pfad";
	public static final String imageCountKey = "pic_count";
	public static final String videoCountKey = "video_count";
	public static final String typeKey = "type";
	public static final String raceKey = "rname";
	public static final String sportTypeKey = "sport";
	public static final String sportNameKey = "sportname";
	public static final String colorKey = "color";
	public static final String sexKey = "geschlecht";
	public static final String dayOfBirthKey = "wurftag";
	public static final String livenumberKey = "livenumber";
	public static final String placeOfBirthKey = "_birthplace";
	public static final String placeOfResidenceKey = "wa_land";
	public static final String fatherNameKey = "vater_name";
	public static final String motherNameKey = "mutter_name";
	public static final String fatherIdKey = "vater";
	public static final String motherIdKey = "mutter";
	public static final String heightKey = "groesse";
	public static final String breederNameKey = "breeder_name";
	public static final String breederFirstNameKey = "breeder_vorname";
	public static final String breederStreetKey = "breeder_strasse";
	public static final String breederZipcodeKey = "breeder_plz";
	public static final String breederCityKey = "breeder_ort";
	public static final String breederPhoneKey = "breeder_telefon";
	public static final String breederEmailKey = "breeder_email";
	public static final String breederWebsiteKey = "breeder_homepage";
	public static final String breederCountryKey = "breeder_land";
	public static final String breederIdKey = "breeder_pID";
	public static final String ownerNameKey = "person_name";
	public static final String ownerFirstNameKey = "person_vorname";
	public static final String ownerStreetKey = "person_strasse";
	public static final String ownerZipcodeKey = "person_plz";
	public static final String ownerCityKey = "person_ort";
	public static final String ownerPhoneKey = "person_telefon";
	public static final String ownerEmailKey = "person_email";
	public static final String ownerWebsiteKey = "person_homepage";
	public static final String ownerCountryKey = "person_land";
	public static final String ownerIdKey = "person_pID";
	public static final String riderNameKey = "horseman_name";
	public static final String riderFirstNameKey = "horseman_vorname";
	public static final String riderStreetKey = "horseman_strasse";
	public static final String riderZipcodeKey = "horseman_plz";
	public static final String riderCityKey = "horseman_ort";
	public static final String riderPhoneKey = "horseman_telefon";
	public static final String riderEmailKey = "horseman_email";
	public static final String riderWebsiteKey = "horseman_homepage";
	public static final String riderCountryKey = "horseman_land";
	public static final String riderIdKey = "horseman_pID";
	public static final String associationKey = "alliance_name";
	
	/**
	 * ORMLite treats id as the primary key, so the table holds at most one row per id value.
	 */
	@DatabaseField(id = true)
	public int id;
	/**
	 * canBeNull = false makes ORMLite reject a save where name is null; race below carries the
	 * same rule.
	 */
	@DatabaseField(canBeNull = false)
	public String name;
	@DatabaseField
	public String imageURL;
	public int imageCount;
	public int videoCount;
	@DatabaseField
	public int type;
	@DatabaseField(canBeNull = false)
	public String race;
	@DatabaseField
	public String sportType;
	@DatabaseField
	public String sportName;
	@DatabaseField
	public String color;
	@DatabaseField
	public String sex;
	@DatabaseField
	public String dayOfBirth;
	@DatabaseField
	public String livenumber;
	@DatabaseField
	public String placeOfBirth;
	@DatabaseField
	public String placeOfResidence;
	@DatabaseField
	public String fatherName;
	@DatabaseField
	public String motherName;
	/**
	 * The parent ids are primitive ints, so a missing parent cannot be stored as null and stays 0
	 * unless it is set.
	 */
	@DatabaseField
	public int fatherId;
	@DatabaseField
	public int motherId;
	@DatabaseField
	public String height;
	@DatabaseField
	public String breederName;
	@DatabaseField
	public String breederFirstName;
	@DatabaseField
	public String breederStreet;
	@DatabaseField
	public String breederZipcode;
	@DatabaseField
	public String breederCity;
	@DatabaseField
	public String breederPhone;
	@DatabaseField
	public String breederEmail;
	@DatabaseField
	public String breederWebsite;
	@DatabaseField
	public String breederCountry;
	/**
	 * breederId, ownerId and riderId follow the same rule as the parent ids: each is a primitive
	 * int column that defaults to 0.
	 */
	@DatabaseField
	public int breederId;
	@DatabaseField
	public String ownerName;
	@DatabaseField
	public String ownerFirstName;
	@DatabaseField
	public String ownerStreet;
	@DatabaseField
	public String ownerZipcode;
	@DatabaseField
	public String ownerCity;
	@DatabaseField
	public String ownerPhone;
	@DatabaseField
	public String ownerEmail;
	@DatabaseField
	public String ownerWebsite;
	@DatabaseField
	public String ownerCountry;
	@DatabaseField
	public int ownerId;
	@DatabaseField
	public String riderName;
	@DatabaseField
	public String riderFirstName;
	@DatabaseField
	public String riderStreet;
	@DatabaseField
	public String riderZipcode;
	@DatabaseField
	public String riderCity;
	@DatabaseField
	public String riderPhone;
	@DatabaseField
	public String riderEmail;
	@DatabaseField
	public String riderWebsite;
	@DatabaseField
	public String riderCountry;
	@DatabaseField
	public int riderId;
	@DatabaseField
	public String association;
	
	/**
	 * isFavorite is persisted, so the flag survives a reload; a new Animal starts as false.
	 */
	@DatabaseField
	public boolean isFavorite;
	
	public Bitmap image;
	
	// For serialization of images
	@DatabaseField(dataType=DataType.SERIALIZABLE)
	public byte[] imageBuffer;
}
