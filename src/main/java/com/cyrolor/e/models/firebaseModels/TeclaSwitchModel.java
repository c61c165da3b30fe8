package com.cyrolor.e.models.firebaseModels;

/**
 * A switch event of a Tecla-e (switch/{idUser}/{idLosant}/{key}): the switch, the event (press or
 * long press) and what it does. configured is false until an IFTTT event is set up.
 */
public class TeclaSwitchModel {

    private String idUser;
    private String idLosant;
    private int switchId;
    private int eventId;
    private TeclaSwitchType commandType;
    private boolean configured;

    public String getIdUser() {
        return idUser;
    }

    public void setIdUser(String idUser) {
        this.idUser = idUser;
    }

    public String getIdLosant() {
        return idLosant;
    }

    public void setIdLosant(String idLosant) {
        this.idLosant = idLosant;
    }

    public int getSwitchId() {
        return switchId;
    }

    public void setSwitchId(int switchId) {
        this.switchId = switchId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public TeclaSwitchType getCommandType() {
        return commandType;
    }

    public void setCommandType(TeclaSwitchType commandType) {
        this.commandType = commandType;
    }

    public boolean getConfigured() {
        return configured;
    }

    /**
     * A null flag (an event known only from the board's masks) counts as not configured.
     */
    public void setConfigured(Boolean configured) {
        this.configured = configured != null && configured;
    }
}
