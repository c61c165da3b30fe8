/*
 * Wraps a RemoteCommandIdentifier in a Serializable holder, so RemoteData can nest it as
 * commandType and still be serialized.
 */
package com.cyrolor.e.models.firebaseModels;

import java.io.Serializable;

/**
 * The command type of a button.
 */
public class RemoteCommand implements Serializable {

    private RemoteCommandIdentifier commandIdentifier;

    public RemoteCommandIdentifier getCommandIdentifier() {
        return commandIdentifier;
    }

    public void setCommandIdentifier(RemoteCommandIdentifier commandIdentifier) {
        this.commandIdentifier = commandIdentifier;
    }
}
