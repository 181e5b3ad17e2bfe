package com.tallelor.itemtracker.utility;

import com.tallelor.trackr.TrackrItem;
import com.tallelor.trackr.data.preferences.ItemOrderPreference;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorts a list of trackr items by the saved item order.
 */
class TrackrItemListSorter {

    /**
     * Items follow the saved id order. Items without a saved id go to the end in their original
     * order, and saved ids with no item are dropped. Example: saved [B, A, X] and items [A, C, B]
     * give [B, A, C], and [B, A, C] becomes the new saved order.
     */
    static List<TrackrItem> sortItems(
            List<TrackrItem> items,
            ItemOrderPreference pref
    ) {
        if (items == null) {
            // A null list is returned as is, and the saved order is left untouched.
            return items;
        }

        List<String> savedOrder = pref.getOrder();
        List<TrackrItem> sortedItems = new ArrayList<>();
        List<TrackrItem> staleItems = new ArrayList<>();

        if (savedOrder != null) {
            // Add all current items that are not part of the saved order to the "stale items"
            // list.

            for (TrackrItem item : items) {
                boolean foundMatch = false;
                for (String savedId : savedOrder) {
                    // An item whose id is null never matches a saved id, so it is treated as
                    // stale.
                    if (savedId.equals(item.getTrackrId())) {
                        foundMatch = true;
                    }
                }

                if (!foundMatch) {
                    staleItems.add(item);
                }
            }

            // Add all items that are found in the saved order list into the ordered item list.
            // Any saved order not in the items list will be ignored, so previously deleted devices
            // won't be an issue.

            for (String itemId : savedOrder) {
                for (TrackrItem item : items) {
                    if (itemId.equals(item.getTrackrId())) {
                        sortedItems.add(item);
                        // Only the first item with this id is placed. A repeated id in the saved
                        // order adds that item again for each repeat.
                        break;
                    }
                }
            }

            // Finally, all stale devices will be added to the end of the list.
            if (!staleItems.isEmpty()) {
                sortedItems.addAll(staleItems);
            }

            pref.setOrder(sortedItems);
        } else {
            // With no saved order, the current order becomes the saved order and the same list
            // instance is returned.
            pref.setOrder(items);
            sortedItems = items;
        }

        return sortedItems;
    }

    /**
     * Compares ids position by position. Saved [A, B] and items [B, A] are not sorted.
     */
    static boolean isSorted(
            List<TrackrItem> items,
            ItemOrderPreference pref
    ) {
        // False for a null list means sortItems is still called, and it returns the null.
        if (items == null) {
            return false;
        }

        List<String> savedOrder = pref.getOrder();

        if (savedOrder == null) {
            // With no saved order, this check also records the current order and reports the list
            // as sorted.
            pref.setOrder(items);
        } else {
            if (items.size() != savedOrder.size()) {
                return false;
            }

            for (int i = 0; i < items.size(); i++) {
                if (!savedOrder.get(i).equals(items.get(i).getTrackrId())) {
                    return false;
                }
            }
        }

        return true;
    }
}
