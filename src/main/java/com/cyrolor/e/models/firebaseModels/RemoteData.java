/*
 * The nested, in-memory form of a button, holding the command type object and the command value
 * itself. Serializing it needs every field to be Serializable, and RemoteCommand and
 * RemoteDataValue both are.
 */
package com.cyrolor.e.models.firebaseModels;

import java.io.Serializable;

/**
 * A button of the remote: its label, image and place, its command type and its command value.
 */
public class RemoteData implements Serializable {

    private String id;
    private String name;
    private String image;
    private String userEmail;
    /**
     * number and tabNumber start at 0 here, not at the -1 used by PreferenceModel, so a value of 0
     * cannot tell an unset place from a set one.
     */
    private int number;
    private int tabNumber;
    private RemoteCommand commandType;
    /**
     * Typed as the base class. Code holding it must check which subclass it is (AppEntity,
     * ContactEntity, HarmonyActivityEntity and others) before reading that subclass's fields.
     */
    private RemoteDataValue commandDataValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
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

    public RemoteCommand getCommandType() {
        return commandType;
    }

    public void setCommandType(RemoteCommand commandType) {
        this.commandType = commandType;
    }

    public RemoteDataValue getCommandDataValue() {
        return commandDataValue;
    }

    public void setCommandDataValue(RemoteDataValue commandDataValue) {
        this.commandDataValue = commandDataValue;
    }
}
