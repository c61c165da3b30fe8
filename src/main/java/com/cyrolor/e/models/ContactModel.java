/*
 * Plain Serializable bean for one phone contact, built and read field by field through its setters
 * and getters. Because it is Serializable it can be put whole into an Intent or Bundle extra.
 */
package com.cyrolor.e.models;

import java.io.Serializable;

/**
 * A contact of the phone as offered in the contact picker. pictureName names the stored image
 * file of the contact.
 */
public class ContactModel implements Serializable {

    /**
     * Every field starts null and no setter checks or trims its input. Code that reads a contact
     * must therefore handle null for any missing part, such as a contact with a number but no
     * e-mail.
     */
    private String firstName;
    private String lastName;
    private String pictureName;
    private String phoneNumber;
    private String phoneType;
    private String email;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPictureName() {
        return pictureName;
    }

    public void setPictureName(String pictureName) {
        this.pictureName = pictureName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public void setPhoneType(String phoneType) {
        this.phoneType = phoneType;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
