/*
 * Holds a group's label and image as int values, plus the list of vendor entries it contains.
 */
package dssl.client.models;

import java.util.ArrayList;

public class GroupModel {
    private int label;
    private int image;
    private ArrayList<ExpandableVendorModel> items;

    public GroupModel(int label, int image) {
        // Items start as null, not empty, so callers must set them or check for null before use.
        this(label, image, null);
    }

    public GroupModel(int label, int image, ArrayList<ExpandableVendorModel> items) {
        this.label = label;
        this.image = image;
        this.items = items;
    }

    public int getLabel() {
        return label;
    }

    public void setLabel(int label) {
        this.label = label;
    }

    public int getImage() {
        return image;
    }

    public void setImage(int image) {
        this.image = image;
    }

    public ArrayList<ExpandableVendorModel> getItems() {
        // Returns the stored list itself, so changes to it affect this group.
        return items;
    }

    public void setItems(ArrayList<ExpandableVendorModel> items) {
        this.items = items;
    }

}
