/*
 * Maps between the stored PreferenceModel and the RemoteData model in both directions. Reading
 * from RemoteData copies fields flat, keeping only the id of the command data value and the string
 * form of the command identifier. Writing back rebuilds those nested objects from that id and that
 * string. The two directions are not exact mirrors: the id is copied only toward RemoteData, and
 * that direction skips null fields and -1 numbers.
 */
package com.cyrolor.e.helpers.databaseHelper;

import com.cyrolor.e.models.firebaseModels.PreferenceModel;
import com.cyrolor.e.models.firebaseModels.RemoteCommand;
import com.cyrolor.e.models.firebaseModels.RemoteCommandIdentifier;
import com.cyrolor.e.models.firebaseModels.RemoteData;
import com.cyrolor.e.models.firebaseModels.RemoteDataValue;

public class Converters {

    public static PreferenceModel preferenceFromRemoteData (RemoteData rdata){
        PreferenceModel pref = new PreferenceModel();
        pref.setName(rdata.getName());
        pref.setNumber(rdata.getNumber());
        pref.setTabNumber(rdata.getTabNumber());
        // The nested objects are optional. With no command data value or no command type, the
        // matching fields on pref are left at their defaults.
        if(rdata.getCommandDataValue() != null){
            pref.setCommandDataId(rdata.getCommandDataValue().getId());
        }
        if(rdata.getCommandType() != null){
            pref.setCommandType(rdata.getCommandType().getCommandIdentifier().toString());
        }
        pref.setImage(rdata.getImage());
        pref.setUserEmail(rdata.getUserEmail());
        return pref;
    }

    public static RemoteData preferenceToRemoteData(PreferenceModel pref){
        RemoteData rdata = new RemoteData();
        rdata.setId(pref.getId());
        if(pref.getName() != null){
            rdata.setName(pref.getName());
        }

        if(pref.getUserEmail() != null){
            rdata.setUserEmail(pref.getUserEmail());
        }

        if(pref.getCommandDataId() != null) {
            RemoteDataValue cdv = new RemoteDataValue();
            cdv.setId(pref.getCommandDataId());
            rdata.setCommandDataValue(cdv);
        }
        if(pref.getImage() != null){
            rdata.setImage(pref.getImage());
        }
        // -1 marks a number that was never set, so it is not copied over; the same holds for the
        // tab number below.
        if(pref.getNumber() != -1){
            rdata.setNumber(pref.getNumber());
        }
        if(pref.getTabNumber() != -1){
            rdata.setTabNumber(pref.getTabNumber());
        }
        if(pref.getCommandType() != null){
            RemoteCommand rcommand = new RemoteCommand();
            // If fromString yields null, rdata gets no command type at all, and the empty
            // RemoteCommand is dropped.
            RemoteCommandIdentifier ri = RemoteCommandIdentifier.fromString(pref.getCommandType());
            if(ri!=null){
                rcommand.setCommandIdentifier(ri);
                rdata.setCommandType(rcommand);
            }
        }
        return rdata;
    }
}
