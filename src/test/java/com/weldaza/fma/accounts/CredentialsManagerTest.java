/*
 * Checks that CredentialsManager keeps its state across a restart, simulated by building a second
 * manager on the same Robolectric application context. The first test writes the gym id, gym list,
 * gym info, locations, location settings and client through one instance, then reads each back
 * through a fresh one. The second test shows that storing a gym list without the selected gym
 * clears that gym id and its gym info for later instances too, and that those instances then load
 * no client.
 */
package com.weldaza.fma.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.LocationMBOSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CredentialsManagerTest {

    /** A new manager on the same context stands for the app after a restart. */
    private static CredentialsManager restart(Context context) throws Exception {
        // setAccessible lets reflection call the constructor whatever its access level. Each call
        // yields a new instance, so whatever the later instance reports must come from what the
        // earlier one stored.
        Constructor<CredentialsManager> constructor = CredentialsManager.class.getDeclaredConstructor(Context.class);
        constructor.setAccessible(true);
        return constructor.newInstance(context);
    }

    /**
     * Wraps one gym with the given id in a mutable list. The id decides whether a previously
     * selected gym is still among the stored gyms.
     */
    private static ArrayList<Gym> gyms(String id) {
        Gym gym = new Gym();
        gym.setId(id);
        gym.setStudio("Downtown");
        return new ArrayList<>(Collections.singletonList(gym));
    }

    /**
     * Builds gym info whose contact carries site id "-99" and whose settings turn GPS sign-in off.
     * The site id is later read back through getGymCredentials, and the setting makes
     * isGeofenceEnabled report false.
     */
    private static GymInfo gymInfo() {
        Contact contact = new Contact();
        contact.setSiteid("-99");
        contact.setLocationid("1");
        GymSettings settings = new GymSettings();
        settings.setDisableGPSSignIn(true);
        GymInfo info = new GymInfo();
        info.setContact(contact);
        info.setSettings(settings);
        return info;
    }

    @Test
    public void gymClientAndLocationInfoSurviveARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CredentialsManager before = restart(context);
        before.setGymId("7");
        // The list holds gym "7", the id selected just above, so the selection is kept; the second
        // test shows that a list without it clears the selection.
        before.setGyms(gyms("7"));
        before.setGymInfo(gymInfo());
        Location location = new Location();
        location.setName("Main studio");
        before.setLocations(new ArrayList<>(Collections.singletonList(location)));
        LocationMBOSettings mboSettings = new LocationMBOSettings();
        mboSettings.setStudioLocale("en-US");
        before.setMBOSettings(mboSettings);
        Client client = new Client();
        client.setId("100015");
        client.setFirstName("Ann");
        ClientCreditCard card = new ClientCreditCard();
        card.setLastFour("1111");
        client.setClientCreditCard(card);
        before.setClient(client);

        // Every assertion below reads from this new instance, so each value must have been
        // persisted by the earlier one and not just held in memory.
        CredentialsManager after = restart(context);
        assertEquals("7", after.getGymId());
        assertEquals("7", after.getGyms().get(0).getId());
        assertEquals("Ann", after.getClient().getFirstName());
        assertEquals("100015", after.getClientId());
        assertEquals("1111", after.getClient().getClientCreditCard().getLastFour());
        assertEquals("-99", after.getGymCredentials().getSiteid());
        assertEquals("Main studio", after.getLocations().get(0).getName());
        // The locale code comes from the studio locale stored through setMBOSettings.
        assertEquals("en-US", after.getLocaleCode());
        // The stored gym settings still switch GPS sign-in off.
        assertFalse(after.isGeofenceEnabled());
    }

    @Test
    public void gymListWithoutTheSelectedGymClearsItForGood() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CredentialsManager before = restart(context);
        before.setGymId("7");
        before.setGymInfo(gymInfo());
        Client client = new Client();
        client.setId("100015");
        before.setClient(client);

        // The new list holds only gym "8", so the selected gym "7" is no longer among the gyms.
        // The restarted manager below shows that this clears the gym id and gym info in storage,
        // not only in this instance.
        before.setGyms(gyms("8"));

        CredentialsManager after = restart(context);
        assertNull(after.getGymId());
        assertNull(after.getGymInfo());
        assertEquals("8", after.getGyms().get(0).getId());
        // Without a selected gym the stored client is not loaded.
        assertNull(after.getClient());
    }
}
