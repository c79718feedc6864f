/*
 * Models a section header in a listing, holding a title and a group type; it always reports itself
 * as a group with item type HEADER_SERVICE_TYPE.
 */
package dssl.client.myservices.entity;

import dssl.client.common.AbstractListingItem;
import dssl.client.common.interfaces.ListingItem;
import dssl.client.myservices.MyServicesContracts;

/**
 * Section header entry in a listing; reports itself as a group with the fixed item type
 * HEADER_SERVICE_TYPE.
 */
public class HeaderItem extends AbstractListingItem {

    private int groupType;
    private String title;

    public HeaderItem(String title, int groupType) {
        this.groupType = groupType;
        this.title = title;
    }

    @Override
    public int getGroupType() {
        return groupType;
    }

    /**
     * Contents match only for another HeaderItem whose title and this one are both non-null and
     * equal; group type is ignored, so headers ("A", 1) and ("A", 2) match here.
     */
    @Override
    public boolean areContentsTheSame(ListingItem other) {
        if (other instanceof HeaderItem) {
            if (title != null) {
                String otherTitle = ((HeaderItem) other).title;
                if (otherTitle != null) {
                    return title.equals(otherTitle);
                }
            }
        }
        return false;
    }

    @Override
    public int deepCompareTo(ListingItem listingItem) {
        return 0;
    }

    @Override
    public int getItemType() {
        return MyServicesContracts.HEADER_SERVICE_TYPE;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    public String getHeaderTitle() {
        return title;
    }

    /**
     * Group type plus the title's hash code; for example group 2 with a null title hashes to 2.
     */
    @Override
    public int hashCode() {
        return title == null ? groupType : groupType + title.hashCode();
    }

    /**
     * A header with a null title is never equal to anything, itself included; otherwise both title
     * and group type must match.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof HeaderItem)) return false;
        if (title == null) return false;
        HeaderItem that = (HeaderItem) other;
        if (that.title == null) return false;
        return title.compareTo(that.title)==0 && groupType == that.groupType;
    }
}
