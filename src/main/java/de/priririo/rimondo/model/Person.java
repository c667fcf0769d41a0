/*
 * Holds one person's profile as non-null string fields plus three lists of animals tied to that
 * person. The lists use the nested Person.Animal, a four-field summary that shadows the model
 * Animal inside this file. addAnimal builds one entry and appends it to whichever list the caller
 * passes. Key constants name each profile field and each of the three lists.
 */
package de.priririo.rimondo.model;

import android.graphics.Bitmap;

import java.util.List;
import java.util.Vector;

public class Person {
	public static final String idKey = "pID";
	public static final String nameKey = "name";
	public static final String zipcodeKey = "plz";
	public static final String cityKey = "ort";
	public static final String streetKey = "strasse";
	public static final String phoneKey = "telefon";
	public static final String emailKey = "email";
	public static final String jobKey = "cJob";
	public static final String companyKey = "cFirma";
	public static final String clubKey = "cVereine";
	public static final String associationKey = "cVerbaende";
	public static final String quotationKey = "cZitat";
	public static final String dayOfBirthKey = "cGeburtstag";
	public static final String raceExperienceKey = "cRassen";
	public static final String performanceCategoryKey = "cLeistungsklasse";
	public static final String breederKey = "cZwinger";
	public static final String breedsKey = "cZuechten";
	public static final String sexKey = "cGeschlecht";
	public static final String countryKey = "land";
	public static final String websiteKey = "homepage";
	public static final String imageURLKey = "pfad";
	public static final String rankKey = "rank";
	public static final String createdKey = "created";

	public static final String ownHorsesKey = "horses_besitzer";
	public static final String ridingHorsesKey = "horses_reiter";
	public static final String breedingHorsesKey = "horses_zuechter";
	
	public String name = "";
	public String zipcode = "";
	public String city = "";
	public String street = "";
	public String phone = "";
	public String email = "";
	public String job = "";
	public String company = "";
	public String club = "";
	public String association = "";
	public String quotation = "";
	public String dayOfBirth = "";
	public String raceExperience = "";
	public String performanceCategory = "";
	public String breeder = "";
	public String breeds = "";
	public String sex = "";
	public String website = "";
	public String imageURL = "";
	public Bitmap image = null;
	public String country = "";
	public int rank = 0;
	public String created = "";
	
	/**
	 * An id of -1 marks a Person whose id was never set.
	 */
	public int id = -1;
	
	public List<Animal> ownHorses = new Vector<Animal>();
	public List<Animal> ridingHorses = new Vector<Animal>();
	public List<Animal> breedingHorses = new Vector<Animal>();
	
	/**
	 * This is a non-static inner class, so each instance is bound to a Person, and addAnimal
	 * creates it with this Person as the enclosing object. Its raceKey "rname" matches the key
	 * used by the model Animal.
	 */
	public class Animal {
		public static final String idKey = "ID";
		public static final String nameKey = "name";
		public static final String raceKey = "rname";
		public static final String imageURLKey = "pfad";
		
		public int id = -1;
		public String race = "";
		public String name = "";
		public String imageURL = "";
	}
	
	/**
	 * Appends without checking for duplicates or nulls, so two calls with the same id give two
	 * entries. Passing a null list throws NullPointerException.
	 */
	public void addAnimal(List<Animal> animals, int id, String race, String name, String imageURL) {
		Animal animal = new Animal();
		animal.id = id;
		animal.race = race;
		animal.name = name;
		animal.imageURL = imageURL;
		animals.add(animal);
	}
}
