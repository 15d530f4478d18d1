// Stand-in for the Places SDK's autocomplete (Google's places server can't be had here): answers
// from the places listed below. A place matches when every word typed is found in its name or
// address, ignoring case; places inside the given bounds come first, the rest nearest to the
// bounds' centre first.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Unlike the Places SDK, which asks Google's servers for predictions, this searches a fixed local
 * list of twelve places: a null or blank query gives an empty list, the query is split into words
 * on whitespace and commas, and bounds only reorder the matches, never drop them.
 */
public final class PlaceAutocomplete {

    private static final List<Place> PLACES = Arrays.asList(
            new Place("Пулково", "Пулковское ш., 41, Санкт-Петербург", new LatLng(59.8003, 30.2625), Place.Type.AIRPORT),
            new Place("Шереметьево", "Химки, Московская обл.", new LatLng(55.9726, 37.4146), Place.Type.AIRPORT),
            new Place("Домодедово", "Домодедово, Московская обл.", new LatLng(55.4088, 37.9063), Place.Type.AIRPORT),
            new Place("Внуково", "Внуково, Москва", new LatLng(55.5915, 37.2615), Place.Type.AIRPORT),
            new Place("Аэропорт Сочи", "ул. Мира, 50, Адлер, Сочи", new LatLng(43.4499, 39.9566), Place.Type.AIRPORT),
            new Place("Экспофорум", "Петербургское ш., 64/1, Санкт-Петербург", new LatLng(59.7628, 30.3548)),
            new Place("Московский вокзал", "Невский пр., 85, Санкт-Петербург", new LatLng(59.9300, 30.3622)),
            new Place("Эрмитаж", "Дворцовая пл., 2, Санкт-Петербург", new LatLng(59.9398, 30.3146)),
            new Place("Ленинградский вокзал", "Комсомольская пл., 3, Москва", new LatLng(55.7764, 37.6554)),
            new Place("ВДНХ", "пр. Мира, 119, Москва", new LatLng(55.8263, 37.6377)),
            new Place("Главный медиацентр", "Олимпийский пр., 1, Сочи", new LatLng(43.4085, 39.9530)),
            new Place("Красная площадь", "Красная пл., Москва", new LatLng(55.7539, 37.6208)));

    private PlaceAutocomplete() {
    }

    public static List<Place> find(CharSequence query, RectangularBounds bounds) {
        List<Place> found = new ArrayList<>();
        String text = query == null ? "" : query.toString().trim().toLowerCase(Locale.getDefault());
        if (text.isEmpty()) {
            return found;
        }
        for (Place place : PLACES) {
            String haystack = (place.getName() + " " + place.getAddress()).toLowerCase(Locale.getDefault());
            boolean all = true;
            for (String word : text.split("[\\s,]+")) {
                if (!word.isEmpty() && !haystack.contains(word)) {
                    all = false;
                    break;
                }
            }
            if (all) {
                found.add(place);
            }
        }
        if (bounds != null) {
            found.sort((first, second) -> Double.compare(rank(first, bounds), rank(second, bounds)));
        }
        return found;
    }

    /** Negative inside the bounds, else the squared distance to their centre. */
    private static double rank(Place place, RectangularBounds bounds) {
        LatLng sw = bounds.getSouthwest();
        LatLng ne = bounds.getNortheast();
        LatLng point = place.getLatLng();
        if (point.latitude >= sw.latitude && point.latitude <= ne.latitude
                && point.longitude >= sw.longitude && point.longitude <= ne.longitude) {
            return -1;
        }
        double lat = point.latitude - (sw.latitude + ne.latitude) / 2;
        double lng = point.longitude - (sw.longitude + ne.longitude) / 2;
        return lat * lat + lng * lng;
    }
}
