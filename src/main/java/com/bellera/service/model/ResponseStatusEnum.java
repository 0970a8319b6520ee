/*
 * Lists the three response outcomes, each with an integer id. The class offers lookups by id or by
 * name.
 */
package com.bellera.service.model;

import com.bellera.utils.Logger;

public enum ResponseStatusEnum {

	Ok(0), Warning(1), Error(2);

	private final int id;

	ResponseStatusEnum(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Searches the constants by id; an unknown id such as 3 throws a RuntimeException.
	 */
	public static ResponseStatusEnum valueOfInteger(final int id) {
		for (ResponseStatusEnum enumValue : ResponseStatusEnum.class.getEnumConstants()) {
			if (enumValue.getId() == id) {
				return enumValue;
			}
		}
		throw new RuntimeException("Can't find enum with id =" + id);
	}

	/**
	 * Matching ignores case, e.g. "ERROR" gives Error; an unknown name is logged and returns null.
	 */
	public static ResponseStatusEnum valueOfName(final String name) {
		for (ResponseStatusEnum enumValue : ResponseStatusEnum.class.getEnumConstants()) {
			if (enumValue.toString().equalsIgnoreCase(name)) {
				return enumValue;
			}
		}
		Logger.e("ResponseStatusEnum", "Can't find enum with name=" + name);
		return null;
	}

}
