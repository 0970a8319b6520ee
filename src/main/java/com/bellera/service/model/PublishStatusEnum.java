/*
 * Lists the publishing states, each with a fixed integer id. The class offers lookups by id or by
 * name.
 */
package com.bellera.service.model;

import com.bellera.utils.Logger;

public enum PublishStatusEnum {

	None(0), 
	New(1), 
	OnVerification(2), 
	Changed(3), 
	NotAccepted(4), 
	Accepted(5);

	private final int id;

	PublishStatusEnum(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Searches the constants by their id field, not their ordinal; an unknown id such as 9 throws.
	 */
	public static PublishStatusEnum valueOfInteger(final int id) {
		for (PublishStatusEnum enumValue : PublishStatusEnum.class.getEnumConstants()) {
			if (enumValue.getId() == id) {
				return enumValue;
			}
		}
		throw new RuntimeException("Can't find enum with id =" + id);
	}

	/**
	 * Matching ignores case, e.g. "accepted" gives Accepted; an unknown name is logged and null is
	 * returned, so callers must check for null.
	 */
	public static PublishStatusEnum valueOfName(final String name) {
		for (PublishStatusEnum enumValue : PublishStatusEnum.class.getEnumConstants()) {
			if (enumValue.toString().equalsIgnoreCase(name)) {
				return enumValue;
			}
		}
		Logger.e("PublishStatusEnum", "Can't find enum with name=" + name);
		return null;
	}
}
