package com.bellera.websocket.gson;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates in the WCF JSON form "/Date(epoch ms[+-hhmm])/". The epoch milliseconds are UTC; the
 * offset only says in which zone the date was written, so it does not change the instant.
 */
public class GsonWcfDateAdapter implements IGsonAdapter, JsonSerializer<Date>, JsonDeserializer<Date> {

    private static final Pattern WCF_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");

    @Override
    public Class<?> getAdaptClass() {
        return Date.class;
    }

    @Override
    public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive("/Date(" + src.getTime() + "+0000)/");
    }

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        Matcher matcher = WCF_DATE.matcher(json.getAsString());
        if (!matcher.matches()) {
            throw new JsonParseException("Not a WCF date: " + json);
        }
        return new Date(Long.parseLong(matcher.group(1)));
    }
}
