package com.cyrolor.e.models.firebaseModels;

import android.arch.persistence.room.Entity;

/**
 * An IFTTT trigger a button posts. showAgain starts true and is only turned off by the user's
 * "don't show again" in the info dialog.
 */
@Entity(tableName = "ifttt_entities")
public class IftttEntity extends RemoteDataValue {

    private String name;
    private boolean showAgain = true;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isShowAgain() {
        return showAgain;
    }

    public void setShowAgain(boolean showAgain) {
        this.showAgain = showAgain;
    }
}
