/*
 * Realm-persisted hourly forecast, built like MessageBotWeather but listing
 * MessageBotWeatherDetailItem entries. In those entries, pressure and humidity are single strings
 * instead of min, max and avg ranges.
 */
package com.privilix.privilix.entities.message.bot;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Forecast by hours for a city ("weather_details_balloon" part).
 */
public class MessageBotWeatherDetail extends RealmObject {

    private MessageBotWeatherCity city;
    private RealmList<MessageBotWeatherDetailItem> weather;

    public MessageBotWeatherCity getCity() {
        return city;
    }

    public void setCity(MessageBotWeatherCity city) {
        this.city = city;
    }

    public RealmList<MessageBotWeatherDetailItem> getWeather() {
        return weather;
    }

    public void setWeather(RealmList<MessageBotWeatherDetailItem> weather) {
        this.weather = weather;
    }
}
