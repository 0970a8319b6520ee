/*
 * Builds one shared Gson at class load, keeping null fields and registering GsonWcfDateAdapter,
 * and uses it to turn requests and responses into JSON and JSON into typed responses. Each
 * conversion swallows exceptions and returns null, so a null result can mean failure, skipped work
 * or null input alike.
 */
package com.bellera.websocket.gson;

import com.bellera.websocket.request.BaseRequest;
import com.bellera.websocket.response.BaseResponse;
import com.bellera.websocket.service.WebSocketService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonSerializer;

/**
 * Класс с методами для генерации Gson
 */
public class GsonHelper {

    private static final Gson gson;

    /**
     * static initializer
     */
    static {
        IGsonAdapter[] defaultAdapters = {
                new GsonWcfDateAdapter(),
        };
        gson = getGson(defaultAdapters);
    }

    /**
     * Получить Gson с добавлением переданных адаптеров
     *
     * @return нестандартый сериализатор
     */
    public static Gson getGson(IGsonAdapter[] adapters) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // serializeNulls makes null fields appear as JSON null instead of being left out of the
        // output.
        gsonBuilder.serializeNulls();

        if (null != adapters) {
            for (IGsonAdapter iGsonAdapter : adapters) {
                // Entries that are null, name no class, or implement neither Gson serializer
                // interface are skipped rather than handed to registerTypeAdapter, which rejects
                // objects of other kinds.
                if (iGsonAdapter != null &&
                        iGsonAdapter.getAdaptClass() != null &&
                        (iGsonAdapter instanceof JsonDeserializer || iGsonAdapter instanceof JsonSerializer)) {
                    gsonBuilder.registerTypeAdapter(iGsonAdapter.getAdaptClass(), iGsonAdapter);
                }
            }
        }

        Gson result = gsonBuilder.create();
        if (result == null) {
            result = new GsonBuilder().create();
        }
        if (result == null) {
            result = new Gson();
        }

        return result;
    }

    /**
     * Стандартные преобразователи в JSON-строку
     *
     * @param baseRequest для сериализации
     * @return сериализация
     */
    public static String toJson(BaseRequest baseRequest) {
        String json = null;
        // While disconnected the request is not serialized and null comes back, the same value as
        // a serialization error.
        if (WebSocketService.isConnected()) {
            try {
                json = gson.toJson(baseRequest);
            } catch (Exception ignored) {
            }
        }
        return json;
    }
    public static String toJson(BaseResponse baseResponse) {
        String json = null;
        try {
            json = gson.toJson(baseResponse);
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Malformed JSON or a type mismatch is caught and yields null; a null input string also gives
     * null.
     */
    public static <T> T fromJson(String receive, Class<T> responseType) {
        T response = null;
        try {
            response = gson.fromJson(receive, responseType);
        } catch (Exception ignored) {
        }
        return response;
    }
}
