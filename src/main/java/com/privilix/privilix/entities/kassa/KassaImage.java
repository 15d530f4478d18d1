/*
 * Wraps one image URL as a Serializable value; the url is null until it is set.
 */
package com.privilix.privilix.entities.kassa;

import java.io.Serializable;

public class KassaImage implements Serializable {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
