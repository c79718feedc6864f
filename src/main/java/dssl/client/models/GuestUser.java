/*
 * Describes a guest's access to a system: role id and hash, receiver email, grantor comment, a
 * confirmation flag and a set of rights, with each field mapped to a JSON key for Gson. Rights are
 * stored as int flags in the inner Rules class, where any non-zero value means granted.
 */
package dssl.client.models;

import com.google.gson.annotations.SerializedName;

public class GuestUser {

    @SerializedName("role_id")
    private int roleId;

    @SerializedName("role_hash")
    private String roleHash;

    @SerializedName("rights")
    private Rules rights;

    @SerializedName("receiver_email")
    private String userEmail;

    @SerializedName("grantor_comment")
    private String grantorComment;

    @SerializedName("confirmed")
    private boolean confirmed;



    /**
     * Starts with a fresh Rules object whose flags are all zero, so no right is granted.
     */
    public GuestUser(int roleId, String roleHash, String user) {
        this.roleId = roleId;
        this.roleHash = roleHash;
        this.userEmail = user;
        this.rights = new Rules();
    }

    /**
     * Sets five rights from the arguments as 1 or 0 and leaves the others at zero; each Boolean is
     * unboxed, so none may be null. The role fields stay at their defaults.
     */
    public GuestUser(String user, Boolean health, Boolean view, Boolean sound, Boolean view_archive, Boolean setup) {
        this.userEmail = user;
        this.rights = new Rules();
        this.rights.health = health? 1 : 0;
        this.rights.view = view? 1 : 0;
        this.rights.view_archive = view_archive? 1 : 0;
        this.rights.sound = sound? 1 : 0;
        this.rights.setup = setup? 1 : 0;
    }

    public Rules getRights() {
        return rights;
    }

    public String getUserEmail() {
        return userEmail;
    }

    /**
     * Returns the int field boxed as an Integer, so the result is never null.
     */
    public Integer getRoleId() {
        return roleId;
    }

    public String getRoleHash() {
        return roleHash;
    }

    public void setRight(Rules rights) {
        this.rights = rights;
    }

    /**
     * Only five of the eleven flags have accessors; the rest have no accessor here.
     */
    public class Rules {

        @SerializedName("HEALTH")
                int health; // view health

        @SerializedName("VIEW")
                int view; // allow current camera view

        @SerializedName("VIEW_ARCHIVE")
                int view_archive; // allow archive view

        @SerializedName("CLOUD_VIEW")
                int cloud_view; // allow cloud view

        @SerializedName("EXPORT")
                int export; // allow export

        @SerializedName("MODIFY")
                int modify; // modify some properties of system

        @SerializedName("PTZ")
                int ptz; // allow PTZ control

        @SerializedName("SOUND")
                int sound;

        @SerializedName("BOOKMARK")
                int bookmark;

        @SerializedName("SETUP")
                int setup; //allow access to setup

        @SerializedName("ALTER_RIGHTS")
                int alter_rights; // allow alter rights

        public boolean hasHealth() {return this.health != 0;}

        public boolean hasArchive() {return this.view_archive != 0;}

        public boolean hasView() {return this.view != 0;}

        public boolean hasAudio() {return this.sound != 0;}

        public boolean hasSetup() {return this.setup != 0;}
    }
}
