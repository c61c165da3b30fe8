/*
 * Bean for a user node. The no-argument constructor lets Firebase build it when reading. The
 * two-argument constructor fills only email and idUser, leaving name and idDevices null.
 */
package com.cyrolor.e.models.firebaseModels;

import java.util.List;

/**
 * A user node (users/{idUser}) with the ids of the user's devices.
 */
public class UserModel {

    private String email;
    private String name;
    private String idUser;
    /**
     * Stays null until setIdDevices runs, and nothing here creates an empty list, so callers must
     * check for null before iterating.
     */
    private List<String> idDevices;

    public UserModel() {
    }

    public UserModel(String email, String idUser) {
        this.email = email;
        this.idUser = idUser;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public List<String> getIdDevices() {
        return idDevices;
    }

    public void setIdDevices(List<String> idDevices) {
        this.idDevices = idDevices;
    }
}
