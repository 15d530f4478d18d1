/*
 * A Serializable holder for a compilation's name, its type and two separate images.
 */
package com.privilix.privilix.entities.kassa;

import java.io.Serializable;

/**
 * A compilation of events or places; externalType "Place" lists places.
 */
public class KassaCompilation implements Serializable {

    private String name;
    /**
     * Has no setter, so it keeps the value the object was built with; compare it by string
     * equality.
     */
    private String externalType;
    /**
     * The image and the icon are independent KassaImage objects, and either may be null.
     */
    private KassaImage image;
    private KassaImage icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExternalType() {
        return externalType;
    }

    public KassaImage getImage() {
        return image;
    }

    public void setImage(KassaImage image) {
        this.image = image;
    }

    public KassaImage getIcon() {
        return icon;
    }

    public void setIcon(KassaImage icon) {
        this.icon = icon;
    }
}
