/*
 * Holds a street's id and name; toString returns only the name.
 */
package com.bellera.service.model;

public class Street {

	public int Id;
	public String Name;

	@Override
	public String toString() {
		return Name;
	}
}
