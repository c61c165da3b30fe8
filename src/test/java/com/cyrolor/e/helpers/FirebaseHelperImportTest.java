/*
 * A Robolectric test of the import read. It saves six buttons for a new user under another
 * device's id, one button per receiver action, through FirebaseHelper.savePreferences. It then
 * reads them back the way the import chains the calls: readPreferencesList, a conversion of each
 * preference to RemoteData, then readCommandDataList. Each read item is matched to its saved
 * original by id, and the test compares name, number, tab, command identifier, and the command
 * value's class and key fields.
 */
package com.cyrolor.e.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.cyrolor.e.TestApp;
import com.cyrolor.e.helpers.databaseHelper.Converters;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.firebaseModels.AlexaTextEntity;
import com.cyrolor.e.models.firebaseModels.AppEntity;
import com.cyrolor.e.models.firebaseModels.ContactEntity;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.cyrolor.e.models.firebaseModels.IftttEntity;
import com.cyrolor.e.models.firebaseModels.PreferenceModel;
import com.cyrolor.e.models.firebaseModels.RemoteData;
import com.cyrolor.e.utils.ButtonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The import's read of another device's buttons: each stored command comes back as its own type. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseHelperImportTest {
    /**
     * Prefix shared by every action and extra name built in intent.
     */
    private static final String R_ = "com.cyrolor.e.receiver.";

    @Test
    public void everyCommandTypeIsReadBackAsItsTypedValue() {
        TestApp.newProcess();
        String uid = TestApp.signUp(TestApp.newEmail(), "Secret_12");
        // Derived from the uid, so the other device's id is new in each run.
        String other = "other-" + uid;
        Map<String, RemoteData> saved = new HashMap<>();
        int number = 0;
        // The settings intent has no extras, so its command value is expected to be null and is
        // checked with assertNull.
        for (Intent intent : new Intent[]{
                intent("ACTION_LAUNCH_APP", "EXTRA_PACKAGE_NAME", "com.example.notes"),
                intent("ACTION_MESSAGE_CONTACT", "EXTRA_PHONE_NUMBER", "5551234", "EXTRA_MESSAGE_CONTENT", "On my way"),
                intent("ACTION_HARMONY", "EXTRA_HARMONY_HUB_ID", "hub-1", "EXTRA_HARMONY_ACTIVITY_ID", "20001", "EXTRA_HARMONY_ACTION", "stop"),
                intent("ACTION_ALEXA_COMMAND", "EXTRA_ALEXA_TEXT", "what time is it"),
                intent("ACTION_IFTTT", "EXTRA_IFTTT_ACTION", "lights_on"),
                intent("ACTION_SETTINGS")}) {
            ButtonModel button = new ButtonModel(intent);
            button.setName("Button " + number);
            // number++ gives the six buttons numbers 0 to 5.
            button.setNumber(number++);
            button.setTabNumber(2);
            RemoteData data = ButtonUtil.getRemoteInfoFromButton(button);
            FirebaseHelper.getInstance().savePreferences(data, uid, other);
            // Keyed by id, so read items can be matched to their originals in any order.
            saved.put(data.getId(), data);
        }

        // As ImportDataActivity chains them: the preferences, then their command data.
        ArrayList<RemoteData> read = new ArrayList<>();
        // The same listener is passed on as this to readCommandDataList, so onGetCommands receives
        // the final list. onError does nothing, so a failure leaves read empty.
        FirebaseHelper.getInstance().readPreferencesList(uid, other, true, new FirebaseHelper.FirebaseActionsListener() {
            @Override
            public void onGetPreferences(ArrayList<PreferenceModel> preferences) {
                ArrayList<RemoteData> list = new ArrayList<>();
                for (PreferenceModel preference : preferences) {
                    list.add(Converters.preferenceToRemoteData(preference));
                }
                FirebaseHelper.getInstance().readCommandDataList(uid, other, list, this);
            }

            @Override
            public void onGetCommands(ArrayList<RemoteData> commands) {
                read.addAll(commands);
            }

            @Override
            public void onError() {
            }
        });
        // read fills in a single addAll, so a non-empty list already holds every command.
        TestApp.waitFor(() -> !read.isEmpty());

        assertEquals(saved.size(), read.size());
        for (RemoteData data : read) {
            RemoteData original = saved.get(data.getId());
            assertEquals(original.getName(), data.getName());
            assertEquals(original.getNumber(), data.getNumber());
            assertEquals(2, data.getTabNumber());
            assertEquals(original.getCommandType().getCommandIdentifier(), data.getCommandType().getCommandIdentifier());
            if (original.getCommandDataValue() == null) {
                assertNull(data.getCommandDataValue());
                continue;
            }
            // Comparing classes checks that each value came back as its typed entity.
            assertEquals(original.getCommandDataValue().getClass(), data.getCommandDataValue().getClass());
            assertEquals(describe(original.getCommandDataValue()), describe(data.getCommandDataValue()));
        }
    }

    /** The fields of a command value that its button needs to run. */
    private static String describe(Object v) {
        // The last branch casts to IftttEntity, so a value of any other unlisted type would throw
        // ClassCastException.
        return v instanceof AppEntity ? ((AppEntity) v).getUrl()
                : v instanceof ContactEntity ? ((ContactEntity) v).getPhoneNumber() + ((ContactEntity) v).getMessage()
                : v instanceof HarmonyActivityEntity ? ((HarmonyActivityEntity) v).getHubId() + ((HarmonyActivityEntity) v).getActivityId()
                + ((HarmonyActivityEntity) v).getAction() + ((HarmonyActivityEntity) v).getActionName()
                : v instanceof AlexaTextEntity ? ((AlexaTextEntity) v).getText() : ((IftttEntity) v).getName();
    }

    private static Intent intent(String action, String... extras) {
        // Extras come as name and value pairs: ("EXTRA_IFTTT_ACTION", "lights_on") adds one extra.
        // An odd count would throw ArrayIndexOutOfBoundsException on extras[i + 1].
        Intent intent = new Intent(R_ + action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(R_ + extras[i], extras[i + 1]);
        }
        return intent;
    }
}
