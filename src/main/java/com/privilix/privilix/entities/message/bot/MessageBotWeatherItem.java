/*
 * Realm-persisted forecast for one day, linking a date, description, temperature, wind, pressure,
 * humidity and an icon Image. On an object built by Gson, each link is null when the source lacked
 * that object.
 */
package com.privilix.privilix.entities.message.bot;

import com.privilix.privilix.entities.Image;

import io.realm.RealmObject;

/**
 * One day of a forecast.
 */
public class MessageBotWeatherItem extends RealmObject {

    private WeatherItemDate date;
    private WeatherItemDescription description;
    private WeatherItemTemprature temperature;
    private WeatherItemWind wind;
    /**
     * WeatherItemPressure wraps a WeatherItemRange, so a day carries min, max and avg pressure
     * strings, while the hourly item uses WeatherDetailPressure with one string.
     */
    private WeatherItemPressure pressure;
    /**
     * Likewise, a day holds a range of humidity percentages, while an hour holds a single percent
     * string.
     */
    private WeatherItemHumidity humidity;
    private Image icon;

    public WeatherItemDate getDate() {
        return date;
    }

    public void setDate(WeatherItemDate date) {
        this.date = date;
    }

    public WeatherItemDescription getDescription() {
        return description;
    }

    public void setDescription(WeatherItemDescription description) {
        this.description = description;
    }

    public WeatherItemTemprature getTemperature() {
        return temperature;
    }

    public void setTemperature(WeatherItemTemprature temperature) {
        this.temperature = temperature;
    }

    public WeatherItemWind getWind() {
        return wind;
    }

    public void setWind(WeatherItemWind wind) {
        this.wind = wind;
    }

    public WeatherItemPressure getPressure() {
        return pressure;
    }

    public void setPressure(WeatherItemPressure pressure) {
        this.pressure = pressure;
    }

    public WeatherItemHumidity getHumidity() {
        return humidity;
    }

    public void setHumidity(WeatherItemHumidity humidity) {
        this.humidity = humidity;
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }
}
