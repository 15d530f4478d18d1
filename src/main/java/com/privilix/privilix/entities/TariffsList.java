/*
 * Builds tariffs from the server's JSON array with Gson and carries a single tariff across Android
 * components as a Parcelable. writeToParcel and createFromParcel must handle id, name, price and
 * description in the same order, because a Parcel is read back in sequence with no field names.
 */
package com.privilix.privilix.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;

/**
 * A tariff the user can buy, as listed by GET /api/v1/tariffs. Parcelable, so the chosen tariff
 * travels to the payment form in the fragment's arguments.
 */
public class TariffsList implements Parcelable {

    private int id;
    private String name;
    private String price;
    private String description;

    public static final Creator<TariffsList> CREATOR = new Creator<TariffsList>() {
        @Override
        public TariffsList createFromParcel(Parcel in) {
            // Uses the implicit no-argument constructor and sets the private fields directly,
            // which the nested anonymous class is allowed to do.
            TariffsList tariff = new TariffsList();
            tariff.id = in.readInt();
            tariff.name = in.readString();
            tariff.price = in.readString();
            tariff.description = in.readString();
            return tariff;
        }

        @Override
        public TariffsList[] newArray(int size) {
            return new TariffsList[size];
        }
    };

    /**
     * Non-object entries are skipped, so the list can be shorter than the array. An empty array
     * gives an empty list.
     */
    public static ArrayList<TariffsList> getArrayTariffs(JsonArray array) {
        ArrayList<TariffsList> list = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement element : array) {
            if (element.isJsonObject()) list.add(gson.fromJson(element, TariffsList.class));
        }
        return list;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must mirror the read order in createFromParcel.
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(price);
        dest.writeString(description);
    }
}
