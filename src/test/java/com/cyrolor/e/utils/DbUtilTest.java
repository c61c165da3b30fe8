/*
 * Checks that DbUtil.updateSwitch inserts a row for a losant id and switch id pair it lacks and
 * updates the row it has. Three calls on two switch ids leave two rows: switch 2 ends with
 * show-again true after its second call, and switch 5 keeps false.
 */
package com.cyrolor.e.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrolor.e.TestApp;
import com.cyrolor.e.models.TeclaSwitchDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DbUtilTest {

    @Test
    public void updateSwitchAddsAMissingRowThenUpdatesIt() {
        TestApp.newProcess();
        DbUtil db = DbUtil.getInstance();
        db.updateSwitch("losant-1", 2, false);
        db.updateSwitch("losant-1", 2, true);
        db.updateSwitch("losant-1", 5, false);

        List<TeclaSwitchDb> rows = db.appDatabase.teclaSwitchDao().getAll();
        assertEquals(2, rows.size());
        assertTrue(db.appDatabase.teclaSwitchDao().getById("losant-1", 2).isShowAgain());
        assertFalse(db.appDatabase.teclaSwitchDao().getById("losant-1", 5).isShowAgain());
    }
}
