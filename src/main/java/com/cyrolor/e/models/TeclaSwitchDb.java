package com.cyrolor.e.models;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * Local state of one switch of a Tecla-e: whether its IFTTT info dialog is still shown.
 */
@Entity(tableName = "tecla_switch")
public class TeclaSwitchDb {

    @PrimaryKey(autoGenerate = true)
    private int id;
    private String losantId;
    private int switchId;
    /**
     * Starts false as a Java default, unlike IftttEntity, whose showAgain starts true.
     */
    private boolean showAgain;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLosantId() {
        return losantId;
    }

    public void setLosantId(String losantId) {
        this.losantId = losantId;
    }

    public int getSwitchId() {
        return switchId;
    }

    public void setSwitchId(int switchId) {
        this.switchId = switchId;
    }

    public boolean isShowAgain() {
        return showAgain;
    }

    public void setShowAgain(boolean showAgain) {
        this.showAgain = showAgain;
    }
}
