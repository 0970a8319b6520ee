/*
 * Holds a city's id, name and coordinates; toString returns only the name.
 */
package com.bellera.service.model;

public class ClientCities {

	public int Id;
	public String Name;
	public double Latitude;
	public double Longitude;

	@Override
	public String toString() {
		return Name;
	}
}
