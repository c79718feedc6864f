package dssl.client.common;

import dssl.client.common.interfaces.ListingItem;

/**
 * Orders listing items so each group sorts just before the items of the same group type.
 */
public abstract class AbstractListingItem implements ListingItem, Comparable {

    @Override
    public int compareTo(Object object) {
        // Anything that is not a ListingItem sorts after this item.
        if (!(object instanceof ListingItem))
            return 1;
        ListingItem another = (ListingItem) object;
        boolean isCurrentGroup = isGroup();
        boolean isAnotherGroup = another.isGroup();
        if (isCurrentGroup && isAnotherGroup) {
            return Integer.valueOf(getGroupType()).compareTo(another.getGroupType());
        } else if (isCurrentGroup && !isAnotherGroup) {
            // A group precedes a plain item of its own group type; otherwise group types decide.
            return getGroupType() == another.getGroupType() ? -1 : Integer.valueOf(getGroupType()).compareTo(another.getGroupType());
        } else if (!isCurrentGroup && isAnotherGroup) {
            return getGroupType() == another.getGroupType() ? 1 : Integer.valueOf(getGroupType()).compareTo(another.getGroupType());
        } else {
            // Plain items of the same item type fall back to deepCompareTo; differing item types
            // are ordered by group type, then by item type when group types match.
            if (getItemType() == another.getItemType())
                return deepCompareTo(another);
            int byGroup = Integer.valueOf(getGroupType()).compareTo(another.getGroupType());
            return byGroup != 0 ? byGroup : Integer.compare(getItemType(), another.getItemType());
        }
    }
}
