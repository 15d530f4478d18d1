/*
 * Realm-persisted forecast for one hour, linking a date, description, temperature, wind, pressure,
 * humidity and an icon Image. For date, description, temperature and wind it uses the same types
 * as the daily item. For pressure and humidity it uses WeatherDetailPressure and
 * WeatherDetailHumidity, which hold one string each where the daily item holds a WeatherItemRange.
 */
package com.privilix.privilix.entities.message.bot;

import com.privilix.privilix.entities.Image;

import io.realm.RealmObject;

/**
 * One hour of a detailed forecast.
 */
public class MessageBotWeatherDetailItem extends RealmObject {

    private WeatherItemDate date;
    private WeatherItemDescription description;
    private WeatherItemTemprature temperature;
    private WeatherItemWind wind;
    /**
     * Holds a single mmHgAtm string; WeatherItemPressure in its place would expect min, max and
     * avg under that key.
     */
    private WeatherDetailPressure pressure;
    /**
     * Holds one percent string per hour, not a range.
     */
    private WeatherDetailHumidity humidity;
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

    public WeatherDetailPressure getPressure() {
        return pressure;
    }

    public void setPressure(WeatherDetailPressure pressure) {
        this.pressure = pressure;
    }

    public WeatherDetailHumidity getHumidity() {
        return humidity;
    }

    public void setHumidity(WeatherDetailHumidity humidity) {
        this.humidity = humidity;
    }

    public Image getIcon() {
        return icon;
    }

    public void setIcon(Image icon) {
        this.icon = icon;
    }
}
