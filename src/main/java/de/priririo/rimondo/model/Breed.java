/*
 * Holds one record that pairs full data for a mother and a father with the breeder's contact
 * details in a single flat object. Each field has a string key constant. The mother keys mostly
 * start with "m" and mirror the father keys, which start with "v", entry by entry. Every field
 * starts with a non-null default, so a partly filled object can be read without null checks on its
 * strings.
 */
package de.priririo.rimondo.model;

public class Breed {
	/**
	 * Mother keys use the "m" prefix except imageURLMotherKey, and each has a father twin at the
	 * same position in the "v" list. Keep both lists in step when adding a parent attribute.
	 */
	public static final String idMotherKey = "mID";
	public static final String nameMotherKey = "mname";
	public static final String raceMotherKey = "mRassenname";
	public static final String dayOfBirthMotherKey = "mwurftag";
	public static final String weightMotherKey = "mgewicht";
	public static final String heightMotherKey = "mgroesse";
	public static final String sexMotherKey = "mgeschlecht";
	public static final String breedBookNrMotherKey = "mzuchtbuchnr";
	public static final String breedingAssociationMotherKey = "mzuchtverband";
	public static final String showRatingMotherKey = "mschaubewertung";
	public static final String achievementMotherKey = "mergebnis";
	public static final String trainingDegreeMotherKey = "mausbildungskennzeichen";
	public static final String healthMotherKey = "mgesundheitsergebnis";
	public static final String imageURLMotherKey = "mutter_bild";
	public static final String ownerIdMotherKey = "mpID";
	public static final String ownerNameMotherKey = "mplname";
	public static final String idFatherKey = "vID";
	public static final String nameFatherKey = "vname";
	public static final String raceFatherKey = "vRassenname";
	public static final String dayOfBirthFatherKey = "vwurftag";
	public static final String weightFatherKey = "vgewicht";
	public static final String heightFatherKey = "vgroesse";
	public static final String sexFatherKey = "vgeschlecht";
	public static final String breedBookNrFatherKey = "vzuchtbuchnr";
	public static final String breedingAssociationFatherKey = "vzuchtverband";
	public static final String showRatingFatherKey = "vschaubewertung";
	public static final String achievementFatherKey = "vergebnis";
	public static final String trainingDegreeFatherKey = "vausbildungskennzeichen";
	public static final String healthFatherKey = "vgesundheitsergebnis";
	public static final String imageURLFatherKey = "vater_bild";
	public static final String ownerIdFatherKey = "vpID";
	public static final String ownerNameFatherKey = "vplname";
	public static final String breederKey = "zwinger";
	public static final String breederImageURLKey = "zuechter_bild";
	public static final String contactNameKey = "ansprechpartner";
	public static final String contactIdKey = "ansprechpersonpID";
	public static final String dayOfBirthKey = "wurftag";
	public static final String dayOfMatingKey = "decktag";
	public static final String numberOfLitterKey = "wurfanzahl";
	public static final String phoneKey = "telefonnummer";
	public static final String mobilePhoneKey = "telefonnummer";
	public static final String emailKey = "email";
	public static final String websiteKey = "zuhp";
	public static final String streetKey = "strasse";
	public static final String zipcodeKey = "plz";
	public static final String cityKey = "ort";
	public static final String landKey = "land";
	public static final String breedBookNrAbbreviationMotherKey = "mzbnr_kuerzel";
	public static final String breedBookNrAbbreviationFatherKey = "vzbnr_kuerzel";
	
	/**
	 * Ids start at -1 and strings at "", so an unassigned field reads as -1 or empty rather than 0
	 * or null. Check an id against -1 before treating it as present.
	 */
	public int idMother = -1;
	public String nameMother = "";
	public String raceMother = "";
	public String dayOfBirthMother = "";
	public String weightMother = "";
	public String heightMother = "";
	public String sexMother = "";
	public String breedBookNrMother = "";
	public String breedingAssociationMother = "";
	public String showRatingMother = "";
	public String achievementMother = "";
	public String trainingDegreeMother = "";
	public String healthMother = "";
	public String imageURLMother = "";
	/**
	 * Each parent carries its owner's id and name next to its own data; ownerIdMother also
	 * defaults to -1.
	 */
	public int ownerIdMother = -1;
	public String ownerNameMother = "";
	public int idFather = -1;
	public String nameFather = "";
	public String raceFather = "";
	public String dayOfBirthFather = "";
	public String weightFather = "";
	public String heightFather = "";
	public String sexFather = "";
	public String breedBookNrFather = "";
	public String breedingAssociationFather = "";
	public String showRatingFather = "";
	public String achievementFather = "";
	public String trainingDegreeFather = "";
	public String healthFather = "";
	public String imageURLFather = "";
	public int ownerIdFather = -1;
	public String ownerNameFather = "";
	/**
	 * From here on the fields describe the breeder side and the record itself, not a parent, and
	 * neither the fields nor their keys use the m or v prefix.
	 */
	public String breeder = "";
	public String breederImageURL = "";
	public String contactName = "";
	public int contactId = -1;
	/**
	 * Dates and the litter count are held as strings, so no parsing or range check happens here;
	 * an unset value is "", not 0.
	 */
	public String dayOfBirth = "";
	public String dayOfMating = "";
	public String numberOfLitter = "";
	public String phone = "";
	public String mobilePhone = "";
	public String email = "";
	public String website = "";
	public String street = "";
	public String zipcode = "";
	public String city = "";
	public String land = "";
}
