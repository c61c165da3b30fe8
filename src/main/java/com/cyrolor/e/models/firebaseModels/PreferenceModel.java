/*
 * The flat, storable counterpart of a button. Where RemoteData nests its command type and value as
 * objects, this row keeps only the value's id and the type's name as strings, so they must be
 * looked up again when read. The string primary key is not generated by Room, so id must be set
 * before insert.
 */
package com.cyrolor.e.models.firebaseModels;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * A button as stored: its place on the remote and the id and type of its command value. -1 marks
 * an unset number or tab number. isAndroid is local only and never written to Firebase.
 */
@Entity(tableName = "preferences")
public class PreferenceModel {

    @PrimaryKey
    private String id;
    private String commandDataId;
    private String commandType;
    private String image;
    private String name;
    /**
     * Both numbers start at -1 rather than Java's 0, so a new row reads as unset until setNumber
     * and setTabNumber run.
     */
    private int number = -1;
    private int tabNumber = -1;
    private String userEmail;
    private boolean isAndroid;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCommandDataId() {
        return commandDataId;
    }

    public void setCommandDataId(String commandDataId) {
        this.commandDataId = commandDataId;
    }

    public String getCommandType() {
        return commandType;
    }

    public void setCommandType(String commandType) {
        this.commandType = commandType;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getTabNumber() {
        return tabNumber;
    }

    public void setTabNumber(int tabNumber) {
        this.tabNumber = tabNumber;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public boolean isAndroid() {
        return isAndroid;
    }

    public void setIsAndroid(boolean isAndroid) {
        this.isAndroid = isAndroid;
    }
}
