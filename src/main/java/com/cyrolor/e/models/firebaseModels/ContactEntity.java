/*
 * Room keeps this command value in contact_entities, keyed by the id inherited from
 * RemoteDataValue. One set of fields covers calling, messaging and e-mailing. No setter checks
 * that the fields a given use needs are filled, so any of them may be null when read.
 */
package com.cyrolor.e.models.firebaseModels;

import android.arch.persistence.room.Entity;

/**
 * A contact a button calls, messages or e-mails, with the message and subject to send.
 */
@Entity(tableName = "contact_entities")
public class ContactEntity extends RemoteDataValue {

    private String familyName;
    private String givenName;
    /**
     * The picture can be held three ways: as a string here, as a link in imageUrl or as raw bytes
     * in imageContent. Nothing in this class keeps the three consistent with one another.
     */
    private String imageData;
    private String phoneNumber;
    private String message;
    private String subject;
    private String email;
    private String type;
    private String imageUrl;
    /**
     * Room stores a byte[] as a BLOB column. getImageContent returns this same array, not a copy,
     * so writing into it changes this entity.
     */
    private byte[] imageContent;

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    public String getImageData() {
        return imageData;
    }

    public void setImageData(String imageData) {
        this.imageData = imageData;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public byte[] getImageContent() {
        return imageContent;
    }

    public void setImageContent(byte[] imageContent) {
        this.imageContent = imageContent;
    }
}
