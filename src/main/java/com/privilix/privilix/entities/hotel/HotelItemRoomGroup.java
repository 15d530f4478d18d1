/*
 * Describes one room type of a hotel and feeds an expandable rooms list. As a ParentListItem, it
 * hands its rates to the list as the children of its row through getChildItemList. Fields are
 * filled by setters or by the rates-only constructor; size and rates have no setters. Because it
 * is Serializable, serialization also writes its rates and room images, and both of those classes
 * are serializable.
 */
package com.privilix.privilix.entities.hotel;

import com.privilix.privilix.ui.adapters.hotelRooms.ParentListItem;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A room type of a hotel. In the rooms list it is a parent row whose children are its rates.
 */
public class HotelItemRoomGroup implements ParentListItem, Serializable {

    private int room_group_id;
    private String name;
    private String description;
    private String size;
    private ArrayList<String> amenities;
    private ArrayList<HotelItemRoomImage> image_list_tmpl;
    private String thumbnail_tmpl;
    private ArrayList<HotelItemRates> rates;

    public HotelItemRoomGroup() {
    }

    /**
     * Builds a group that has only rates; every other field stays null or zero. The list reference
     * is stored as given, not copied, so later changes to that list show up as this row's
     * children.
     */
    public HotelItemRoomGroup(ArrayList<HotelItemRates> rates) {
        this.rates = rates;
    }

    /**
     * Returns the same list as getRates, typed as List<?> for the adapter; after the no-argument
     * constructor it is null unless rates were filled in some other way.
     */
    @Override
    public List<?> getChildItemList() {
        return rates;
    }

    public int getRoom_group_id() {
        return room_group_id;
    }

    public void setRoom_group_id(int room_group_id) {
        this.room_group_id = room_group_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSize() {
        return size;
    }

    public ArrayList<String> getAmenities() {
        return amenities;
    }

    public void setAmenities(ArrayList<String> amenities) {
        this.amenities = amenities;
    }

    public ArrayList<HotelItemRoomImage> getImage_list_tmpl() {
        return image_list_tmpl;
    }

    public void setImage_list_tmpl(ArrayList<HotelItemRoomImage> image_list_tmpl) {
        this.image_list_tmpl = image_list_tmpl;
    }

    public String getThumbnail_tmpl() {
        return thumbnail_tmpl;
    }

    public void setThumbnail_tmpl(String thumbnail_tmpl) {
        this.thumbnail_tmpl = thumbnail_tmpl;
    }

    public ArrayList<HotelItemRates> getRates() {
        return rates;
    }
}
