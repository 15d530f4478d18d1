package com.privilix.privilix.ui.adapters.hotelRooms;

import java.util.List;

/**
 * A parent row of an expandable list; its children are the rows shown under it when expanded.
 */
public interface ParentListItem {

    List<?> getChildItemList();
}
