/*
 * Realm-persisted daily forecast: one city link plus a Realm list of MessageBotWeatherItem
 * entries, each describing a day with range-based pressure and humidity. The same city type is
 * used by MessageBotWeatherDetail.
 */
package com.privilix.privilix.entities.message.bot;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * Forecast by days for a city ("weather_balloon" part).
 */
public class MessageBotWeather extends RealmObject {

    private MessageBotWeatherCity city;
    private RealmList<MessageBotWeatherItem> weather;

    public MessageBotWeatherCity getCity() {
        return city;
    }

    public void setCity(MessageBotWeatherCity city) {
        this.city = city;
    }

    public RealmList<MessageBotWeatherItem> getWeather() {
        return weather;
    }

    public void setWeather(RealmList<MessageBotWeatherItem> weather) {
        this.weather = weather;
    }
}
