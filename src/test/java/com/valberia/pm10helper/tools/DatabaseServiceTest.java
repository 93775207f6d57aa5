/*
 * Checks DatabaseService's binder as a store of Case rows. insertData replaces a row with the same
 * file name and returns true only then, and queryAllCases lists the newest time first. Read flags
 * feed getUnReadCaseCount, and rows are deleted by id or all at once. Each test builds its own
 * service and takes the binder from onBind.
 */
package com.valberia.pm10helper.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valberia.pm10helper.activity.CasesActivityTest;
import com.valberia.pm10helper.bean.Case;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseServiceTest {

    private DatabaseService.MyBinder store;

    @Before
    public void setUp() {
        store = (DatabaseService.MyBinder) Robolectric.buildService(DatabaseService.class).create().get().onBind(null);
    }

    /**
     * Duration 0 and a normal result, since only file name, time and heart rate matter in these
     * tests.
     */
    private static Case kase(String fileName, String time, int heartRate) {
        return CasesActivityTest.kase(fileName, time, heartRate, 0, "No abnormalities");
    }

    @Test
    public void insertIsAnUpsertByFileName() {
        // The first insert of each file name returns false. Inserting a.dat again returns true and
        // leaves two rows, with a.dat now at heart rate 65 and second in the list because it is
        // older than b.dat.
        assertFalse(store.insertData(kase("a.dat", "2026-01-01 08:00:00", 60)));
        assertFalse(store.insertData(kase("b.dat", "2026-01-02 08:00:00", 70)));
        assertTrue(store.insertData(kase("a.dat", "2026-01-01 08:00:00", 65)));
        List<Case> cases = store.queryAllCases();
        assertEquals(2, store.getCasescount());
        assertEquals("a.dat", cases.get(1).getFileName());
        assertEquals(65, cases.get(1).getHeartRate());
    }

    @Test
    public void readStateUnreadCountAndOrder() {
        store.insertData(kase("old.dat", "2025-12-31 23:59:59", 60));
        store.insertData(kase("new.dat", "2026-02-01 00:00:00", 61));
        store.insertData(kase("mid.dat", "2026-01-15 12:00:00", 62));
        List<Case> cases = store.queryAllCases();
        // Rows come back newest time first, not in insert order, even though mid.dat was inserted
        // last.
        assertEquals("new.dat", cases.get(0).getFileName());
        assertEquals("mid.dat", cases.get(1).getFileName());
        assertEquals("old.dat", cases.get(2).getFileName());
        assertEquals(3, store.getUnReadCaseCount());

        // Marking the middle case read drops the unread count from 3 to 2, and only that row reads
        // as read. Marking it unread again restores 3.
        store.updateCaseReadState(cases.get(1).getId(), true);
        assertEquals(2, store.getUnReadCaseCount());
        cases = store.queryAllCases();
        assertFalse(cases.get(0).hasRead());
        assertTrue(cases.get(1).hasRead());
        store.updateCaseReadState(cases.get(1).getId(), false);
        assertEquals(3, store.getUnReadCaseCount());
    }

    @Test
    public void deleteOneAndAll() {
        store.insertData(kase("a.dat", "2026-01-01 08:00:00", 60));
        store.insertData(kase("b.dat", "2026-01-02 08:00:00", 70));
        // Index 0 is b.dat, the newer case, so deleting it by id leaves a.dat.
        store.deleteData(store.queryAllCases().get(0).getId());
        assertEquals(1, store.getCasescount());
        assertEquals("a.dat", store.queryAllCases().get(0).getFileName());
        store.deleteAllData();
        assertEquals(0, store.queryAllCases().size());
    }
}
