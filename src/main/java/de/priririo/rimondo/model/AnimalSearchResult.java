/*
 * Holds one animal search hit; its race key "rasse" differs from the "rname" used by Animal.
 */
package de.priririo.rimondo.model;

public class AnimalSearchResult {
	public static final String idKey = "ID";
	public static final String nameKey = "name";
	public static final String imageURLKey = "pfad";
	public static final String raceKey = "rasse";
	
	public int id;
	public String name;
	public String imageURL;
	public String race;
}
