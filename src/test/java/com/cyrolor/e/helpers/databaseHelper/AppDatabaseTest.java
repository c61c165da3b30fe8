/*
 * Exercises the app's Room database through its DAOs on Robolectric's SQLite. A database named
 * "tecla-test" is built before each test and closed after it. The first test links a Harmony
 * command row to a button preference through the preference's command data id. It reads the tab
 * back, converts the row to RemoteData, and resolves the command by that id. The second test
 * stores two switch rows that share a losant id and checks that the two-key lookup and the row-id
 * update each touch only one row.
 */
package com.cyrolor.e.helpers.databaseHelper;

import android.app.Application;
import android.arch.persistence.room.Room;

import com.cyrolor.e.models.TeclaSwitchDb;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.cyrolor.e.models.firebaseModels.PreferenceModel;
import com.cyrolor.e.models.firebaseModels.RemoteCommandIdentifier;
import com.cyrolor.e.models.firebaseModels.RemoteData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Room database as the app builds it, on Robolectric's SQLite. A plain Application keeps the
 * app's own startup out of these tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppDatabaseTest {

    private AppDatabase appDatabase;

    @Before
    public void setUp() {
        // Room refuses queries on the main thread unless this is set, and the tests call the DAOs
        // directly on the test thread.
        appDatabase = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class, "tecla-test")
                .allowMainThreadQueries()
                .build();
    }

    @After
    public void tearDown() {
        // Closing releases the database connection opened in setUp before the next test builds its
        // own.
        appDatabase.close();
    }

    @Test
    public void harmonyButtonIsReadBackByIdWithItsAction() {
        HarmonyActivityEntity harmony = new HarmonyActivityEntity();
        harmony.setId("command-1");
        harmony.setHubId("hub-1");
        harmony.setActivityId("42");
        harmony.setName("Watch TV");
        harmony.setAction(HarmonyActivityEntity.HarmonyAction.STOP);
        // Stored before the preference so that its id "command-1" can be found later through the
        // preference's commandDataId.
        appDatabase.harmonyActivityEntityDao().insertHarmonyActivityEntity(harmony);

        PreferenceModel preference = new PreferenceModel();
        preference.setId("button-1");
        preference.setName("Stop: Watch TV");
        preference.setTabNumber(1);
        preference.setNumber(2);
        // The command type is stored as the enum's string form and comes back as an identifier
        // compared against HARMONY_ACTIVITY.
        preference.setCommandType(RemoteCommandIdentifier.HARMONY_ACTIVITY.toString());
        preference.setCommandDataId("command-1");
        appDatabase.preferenceDao().insertPreference(preference);

        // Read back the way the remote's tab does: the tab's preferences, then the value by its id.
        List<PreferenceModel> tab = appDatabase.preferenceDao().getPreferencesByTabNumber(1);
        assertEquals(1, tab.size());
        RemoteData remoteData = Converters.preferenceToRemoteData(tab.get(0));
        assertEquals("button-1", remoteData.getId());
        assertEquals("Stop: Watch TV", remoteData.getName());
        assertEquals(2, remoteData.getNumber());
        assertEquals(RemoteCommandIdentifier.HARMONY_ACTIVITY, remoteData.getCommandType().getCommandIdentifier());

        // The command is resolved through the converted value's id, so this only finds the row if
        // the converter carries commandDataId "command-1" into the value.
        HarmonyActivityEntity stored = appDatabase.harmonyActivityEntityDao().getById(remoteData.getCommandDataValue().getId());
        assertNotNull(stored);
        assertEquals("hub-1", stored.getHubId());
        assertEquals("42", stored.getActivityId());
        // The action is kept as its name, and fromString maps it back to the STOP constant.
        assertEquals(HarmonyActivityEntity.HarmonyAction.STOP, HarmonyActivityEntity.HarmonyAction.fromString(stored.getActionName()));
    }

    @Test
    public void teclaSwitchIsFoundByLosantIdAndSwitchIdAndUpdated() {
        TeclaSwitchDb first = new TeclaSwitchDb();
        first.setLosantId("losant-1");
        first.setSwitchId(3);
        first.setShowAgain(true);
        // Both rows share "losant-1" and differ only in switch id (3 and 4), so a lookup must
        // match both keys to return one row.
        appDatabase.teclaSwitchDao().insertTeclaSwitch(first);
        TeclaSwitchDb other = new TeclaSwitchDb();
        other.setLosantId("losant-1");
        other.setSwitchId(4);
        other.setShowAgain(true);
        appDatabase.teclaSwitchDao().insertTeclaSwitch(other);

        TeclaSwitchDb stored = appDatabase.teclaSwitchDao().getById("losant-1", 3);
        assertNotNull(stored);
        // The row id is filled in by the insert; the update below is keyed on it.
        assertTrue(stored.getId() > 0);
        assertTrue(stored.isShowAgain());
        // The same switch id under another losant id gives null, not the "losant-1" row.
        assertNull(appDatabase.teclaSwitchDao().getById("losant-2", 3));

        // The update goes by row id, not by the losant id and switch id pair.
        appDatabase.teclaSwitchDao().updateTeclaConfigured(stored.getId(), false);

        assertFalse(appDatabase.teclaSwitchDao().getById("losant-1", 3).isShowAgain());
        // Switch 4 still reads true, so the update changed one row only.
        assertTrue(appDatabase.teclaSwitchDao().getById("losant-1", 4).isShowAgain());
        // Two inserts with different switch ids leave two rows; neither replaced the other.
        assertEquals(2, appDatabase.teclaSwitchDao().getAll().size());
    }
}
