package com.privilix.privilix.entities;

import java.io.Serializable;
import java.util.Objects;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A currency offered for hotel prices, stored by its ISO code. Two entries are equal when their
 * codes are.
 */
public class CurrencyHotel extends RealmObject implements Serializable {

    @PrimaryKey
    private String code;
    private String name;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CurrencyHotel)) return false;
        return Objects.equals(code, ((CurrencyHotel) o).getCode());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(code);
    }
}
