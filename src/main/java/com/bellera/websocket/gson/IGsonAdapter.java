package com.bellera.websocket.gson;

/**
 * Обобщенный интерфейс для Gson-адаптеров
 */
public interface IGsonAdapter {
    /**
     * Получить адаптируемый класс
     *
     * @return адаптируемый класс
     */
    Class<?> getAdaptClass();

}
