/*
 * Checks how ButtonUtil.getRemoteInfoFromButton turns a button's intent action and extras into
 * RemoteData. Each command type is checked for its typed value: a contact, an app, a Harmony
 * activity or an IFTTT trigger, or no value at all. A second call on the same button keeps the ids
 * from the first and takes only the new extras. replaceButtons moves an old button's id and place
 * to a new button. The button() helper builds each button, prefixing its action and extras with
 * R_.
 */
package com.cyrolor.e.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.cyrolor.e.TestApp;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.firebaseModels.AppEntity;
import com.cyrolor.e.models.firebaseModels.ContactEntity;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.cyrolor.e.models.firebaseModels.IftttEntity;
import com.cyrolor.e.models.firebaseModels.RemoteCommandIdentifier;
import com.cyrolor.e.models.firebaseModels.RemoteData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The data a remote button is stored as: built once from its intent, then kept (also by a replacement). */
@RunWith(RobolectricTestRunner.class)
public class ButtonUtilTest {
    /**
     * Prefix for both the receiver actions and the extra names, used by the helper and by the
     * direct putExtra calls.
     */
    private static final String R_ = "com.cyrolor.e.receiver.";

    @Test
    public void eachCommandTypeGetsItsTypedValueOnceAndKeepsItsIdsAndAReplacementItsPlace() {
        TestApp.newProcess();
        ButtonModel mail = button("ACTION_EMAIL_CONTACT", "Ann", "EXTRA_CONTACT_FIRST_NAME", "Ann",
                "EXTRA_EMAIL_ADDRESS", "ann@example.com", "EXTRA_MESSAGE_SUBJECT", "Hi");
        // The first call assigns the RemoteData id and the contact value's id that the second call
        // must reuse.
        RemoteData first = ButtonUtil.getRemoteInfoFromButton(mail);
        assertEquals(RemoteCommandIdentifier.SEND_EMAIL, first.getCommandType().getCommandIdentifier());
        ContactEntity contact = (ContactEntity) first.getCommandDataValue();
        assertEquals("ann@example.com", contact.getEmail());
        assertEquals("Hi", contact.getSubject());
        // The contact's device id comes from the app's persisted device uuid, not from the intent.
        assertEquals(Tecla.persistence.getDeviceUuid(), contact.getDeviceId());
        // A later call (after the image upload) keeps both ids and only takes the new image url.
        Intent uploaded = mail.getIntent().putExtra(R_ + "EXTRA_CONTACT_IMAGE_URL", "http://img/ann.png");
        // The extra is added to the button's own intent and set back, so the second call reads the
        // image url from it.
        mail.setIntent(uploaded);
        RemoteData second = ButtonUtil.getRemoteInfoFromButton(mail);
        assertEquals(first.getId(), second.getId());
        assertEquals(contact.getId(), second.getCommandDataValue().getId());
        assertEquals("http://img/ann.png", ((ContactEntity) second.getCommandDataValue()).getImageUrl());

        ButtonModel launch = button("ACTION_LAUNCH_APP", "Notes", "EXTRA_PACKAGE_NAME", "com.example.notes");
        // The boolean extra marks an Android package, which the entity records as
        // DEVICE_TYPE_ANDROID.
        launch.setIntent(launch.getIntent().putExtra(R_ + "EXTRA_PACKAGE_IS_ANDROID", true));
        AppEntity app = (AppEntity) ButtonUtil.getRemoteInfoFromButton(launch).getCommandDataValue();
        assertEquals("com.example.notes", app.getUrl());
        assertEquals(Tecla.FirebaseConstants.DEVICE_TYPE_ANDROID, app.getDeviceType());

        HarmonyActivityEntity harmony = (HarmonyActivityEntity) ButtonUtil.getRemoteInfoFromButton(button("ACTION_HARMONY",
                "Watch TV", "EXTRA_HARMONY_HUB_ID", "hub-1", "EXTRA_HARMONY_ACTIVITY_ID", "20001",
                "EXTRA_HARMONY_ACTION", "toggle")).getCommandDataValue();
        assertEquals("hub-1", harmony.getHubId());
        assertEquals(HarmonyActivityEntity.HarmonyAction.TOGGLE, harmony.getAction());
        // The action is kept both as the TOGGLE constant and as its name "toggle".
        assertEquals("toggle", harmony.getActionName());

        ButtonModel trigger = button("ACTION_IFTTT", "Lights", "EXTRA_IFTTT_ACTION", "lights_on");
        RemoteData ifttt = ButtonUtil.getRemoteInfoFromButton(trigger);
        assertEquals("lights_on", ((IftttEntity) ifttt.getCommandDataValue()).getName());
        // The trigger is posted with the button's preference id, which the button's intent now carries.
        assertEquals(ifttt.getId(), trigger.getIntent().getStringExtra(R_ + "EXTRA_IFTTT_PREFERENCE"));

        ButtonModel volume = button("ACTION_VOLUME_UP", "Louder");
        volume.setNumber(3);
        volume.setTabNumber(2);
        String id = ButtonUtil.getRemoteInfoFromButton(volume).getId();
        // A volume command carries no data value, so the button's value stays null.
        assertNull(volume.getCommandDataValue());
        // A replacement takes the old button's id and place, with its own command.
        ButtonModel settings = button("ACTION_SETTINGS", "Settings");
        // The old button comes first: settings takes volume's id, number 3 and tab 2, but keeps
        // its own SETTINGS command.
        ButtonUtil.replaceButtons(volume, settings);
        RemoteData replaced = ButtonUtil.getRemoteInfoFromButton(settings);
        assertEquals(id, replaced.getId());
        assertEquals(3, replaced.getNumber());
        assertEquals(2, replaced.getTabNumber());
        assertEquals(RemoteCommandIdentifier.SETTINGS, replaced.getCommandType().getCommandIdentifier());
    }

    /** A new button for a receiver action, with string extras given as name, value pairs. */
    private static ButtonModel button(String action, String name, String... extras) {
        Intent intent = new Intent(R_ + action);
        // Extras are read in name, value pairs; an odd count would make extras[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(R_ + extras[i], extras[i + 1]);
        }
        ButtonModel button = new ButtonModel(intent);
        button.setName(name);
        return button;
    }
}
