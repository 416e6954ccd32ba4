package eu.zennelia.liiklustestid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** What every start rests on: Account.save and Account.load (session id through TrippleDes). */
public class AccountTest extends AppTestCase {

    @Test
    public void saveThenLoadGivesTheAccountBack() {
        Context context = RuntimeEnvironment.getApplication();
        Date expire = new Date(1464728399000L);
        fill(42, "ab12cd34ef", expire, "UEhPVE8=");
        assertTrue(Account.save(context));
        String stored = context.getSharedPreferences("LiiklusTestid", Context.MODE_PRIVATE).getString("sessionId", "");
        assertFalse(stored.isEmpty() || stored.contains("ab12cd34ef"));

        fill(1, "other", new Date(0), "");
        assertTrue(Account.load(context));
        assertEquals(42, Account.getId());
        assertEquals("ab12cd34ef", Account.getSessionId());
        assertEquals("a@b.ee", Account.getEmail());
        assertEquals(expire, Account.getPackagePlusExpire());
        assertEquals(2, Account.getAndroidRated());
        assertFalse(Account.isPhotoEmpty());
    }

    @Test
    public void loadWithNothingStoredGivesEmptyAccount() {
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
