/*
 * Converts ResponseStatusEnum to and from a JSON string holding the constant's name. getAdaptClass
 * reports ResponseStatusEnum as the type this adapter covers.
 */
package com.bellera.service;

import com.bellera.service.model.ResponseStatusEnum;
import com.bellera.websocket.gson.IGsonAdapter;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ResponseStatusEnumDeserializer implements JsonDeserializer<ResponseStatusEnum>, JsonSerializer<ResponseStatusEnum>, IGsonAdapter {

	@Override
	public ResponseStatusEnum deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
		// The match is case-insensitive, e.g. "ok" gives Ok; an unknown name yields null, and a
		// non-primitive element throws from getAsJsonPrimitive.
		return ResponseStatusEnum.valueOfName(json.getAsJsonPrimitive().getAsString());
	}

	@Override
	public JsonElement serialize(ResponseStatusEnum status, Type typeOfSrc, JsonSerializationContext context) {
		// Writes the constant name, e.g. "Warning", which deserialize reads back to the same
		// constant.
		return new JsonPrimitive(status.toString());
	}

	@Override
	public Class<?> getAdaptClass() {
		return ResponseStatusEnum.class;
	}
}
