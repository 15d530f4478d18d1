/*
 * Collects the image or video sources of a message; "image" and "video" parts both land here.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmList;
import io.realm.RealmObject;

public class MessagePartsImage extends RealmObject {

    private RealmList<MessageImage> images = new RealmList<>();

    public RealmList<MessageImage> getImages() {
        return images;
    }

    public void setImages(RealmList<MessageImage> images) {
        this.images = images;
    }

    public void addImage(MessageImage image) {
        // Gson or setImages can leave the list null, so it is recreated before adding.
        if (images == null) images = new RealmList<>();
        images.add(image);
    }
}
