/*
 * Holds the short form of a breed record: its id, breeder and mating day.
 */
package de.priririo.rimondo.model;

public class BreedQuickInfo {
	private static final long serialVersionUID = -2489291671917285108L;
	
	public static final String idKey = "ID";
	public static final String dayOfMatingKey = "decktag";
	public static final String breederKey = "zwinger";
	
	public int id;  
	public String breeder;
	public String dayOfMating;
	
	/**
	 * Copies the three arguments as given, without checks, so a null passes straight through.
	 */
	public BreedQuickInfo(int pID, String pBreeder, String pDayOfMating) {
		id = pID;
		breeder = pBreeder;
		dayOfMating = pDayOfMating;
	}
}
