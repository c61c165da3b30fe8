package com.cyrolor.e.models.firebaseModels;

import android.arch.persistence.room.Entity;

/**
 * A typed command a button sends to Alexa.
 */
@Entity(tableName = "alexa_text_entities")
public class AlexaTextEntity extends RemoteDataValue {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
