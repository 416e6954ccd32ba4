/*
 * Checks that Account.load, with nothing stored, overwrites the in-memory values that fill set, so
 * each asserted field comes back as its default.
 */
package eu.zennelia.liiklustestid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** What every start rests on: Account.load with nothing stored (the round trip is in AccountJobsTest). */
public class AccountTest extends AppTestCase {

    @Test
    public void loadWithNothingStoredGivesEmptyAccount() {
        // Every field starts non-default (control type 3, a null expiry, a photo), so each
        // assertion below can pass only if load replaced that value.
        fill(42, "ab12cd34ef", null, "UEhPVE8=");
        assertTrue(Account.load(RuntimeEnvironment.getApplication()));
        assertEquals(0, Account.getId());
        assertEquals("", Account.getSessionId());
        assertEquals("", Account.getEmail());
        assertEquals(1, Account.getControlType());
        assertNotNull(Account.getPackagePlusExpire());
        assertTrue(Account.isPhotoEmpty());
    }

    private static void fill(int id, String session, Date expire, String photo) {
        Account.setId(id);
        Account.setSessionId(session);
        Account.setEmail("a@b.ee");
        Account.setFirstName("Mari");
        Account.setLastName("Maasikas");
        Account.setPackagePlusExpire(expire);
        Account.setControlType(3);
        Account.setAndroidRated(2);
        Account.setPhoto(photo);
    }
}
