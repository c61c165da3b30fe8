package com.cyrolor.e.models.firebaseModels;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;

/**
 * A Harmony hub activity and the action a button sends to it. Room stores only actionName, so
 * setAction keeps it in step with action.
 */
@Entity(tableName = "harmony_activities")
public class HarmonyActivityEntity extends RemoteDataValue {

    /**
     * Stored and sent in its lower-case string form ("start", "stop", "toggle").
     */
    public enum HarmonyAction {
        START, STOP, TOGGLE;

        @Override
        public String toString() {
            return name().toLowerCase();
        }

        /**
         * Inverse of toString, ignoring case. Returns null for an unknown name.
         */
        public static HarmonyAction fromString(String action) {
            for (HarmonyAction harmonyAction : values()) {
                if (harmonyAction.toString().equalsIgnoreCase(action)) {
                    return harmonyAction;
                }
            }
            return null;
        }

        /**
         * The label shown to the user, from R.array.harmony_actions (in START, STOP, TOGGLE order).
         */
        public String getActionLabel() {
            return Tecla.resources.getStringArray(R.array.harmony_actions)[ordinal()];
        }
    }

    private String activityId;
    private String actionName;
    private String name;
    private String hubId;
    private String imageUrl;
    @Ignore
    private HarmonyAction action;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHubId() {
        return hubId;
    }

    public void setHubId(String hubId) {
        this.hubId = hubId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public HarmonyAction getAction() {
        return action;
    }

    public void setAction(HarmonyAction action) {
        this.action = action;
        this.actionName = action != null ? action.toString() : null;
    }
}
