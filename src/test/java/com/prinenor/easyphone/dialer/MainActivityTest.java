/*
 * Robolectric tests that drive the dialer activity through window touch dispatch, direct clicks
 * and dialog buttons, then check the display text, started intents, toasts, the stored theme
 * preference and the contacts batch. Helpers idle the main looper after each input, so posted work
 * such as long-press timeouts and dialog callbacks runs before any assertion. The theme test
 * relies on the controller swapping in the recreated activity while the field keeps the first one.
 */
package com.prinenor.easyphone.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() carries the activity through create, start, resume and visible, so views have real
     * sizes and positions; JUnit builds a new test instance per method, so each test starts with a
     * fresh activity and an empty display.
     */
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Held once at construction: after a recreate, controller.get() returns the new instance while
     * this field still points at the old one.
     */
    private final MainActivity activity = controller.get();

    /** A finger down on the key's centre and up again, dispatched through the window as a touch is. */
    private void touch(int id, boolean longPress) {
        View key = activity.findViewById(id);
        int[] at = new int[2];
        key.getLocationInWindow(at);
        // Window coordinates are needed because the events go to the decor view, which routes them
        // by position; a key at (100, 200) sized 80 by 60 is touched at (140, 230).
        float x = at[0] + key.getWidth() / 2f, y = at[1] + key.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Advancing the looper clock by a second lets any long-press timeout posted by the
            // down event fire before the up event; without it the touch counts as a plain tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the release posted so the display is current when read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void dial(int... ids) {
        for (int id : ids) {
            touch(id, false);
        }
    }

    private void click(int id) {
        // Calls the click listener directly, skipping touch dispatch, which suits buttons whose
        // touch position does not matter.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String display() {
        return activity.<EditText>findViewById(R.id.inputDisplay).getText().toString();
    }

    /**
     * Null until some AlertDialog has been shown, which the save-contact test checks before any
     * dialog opens.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchStoresDarkThemeAndShowsKeypad() {
        // A first launch writes the theme preference as "1" and applies the dark style.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(MainActivity.PREF_THEME, null));
        assertEquals(R.style.StyleDialThemeDark, (int) shadowOf(activity).callGetThemeResId());
        assertTrue(activity.findViewById(R.id.pad0).isShown());
        assertEquals("", display());
    }

    @Test
    public void keysAppendTheirTextOnReleaseAndLongPressOnZeroGivesPlus() {
        dial(R.id.pad1, R.id.pad2, R.id.padStar, R.id.padHash);
        assertEquals("12*#", display());

        touch(R.id.pad0, true);
        assertEquals("12*#+", display());
    }

    @Test
    public void backspaceDropsLastCharacterAndLongPressClearsAll() {
        dial(R.id.pad1, R.id.pad2, R.id.pad3);
        // A short press on backspace removes one character, e.g. "123" becomes "12".
        click(R.id.backspace);
        assertEquals("12", display());

        // The long-click clear is checked without idling the looper, so it takes effect
        // synchronously.
        activity.findViewById(R.id.backspace).performLongClick();
        assertEquals("", display());
        // Backspace on an empty display leaves it empty rather than failing.
        click(R.id.backspace);
        assertEquals("", display());
    }

    @Test
    public void callStartsActionCallOnlyWithANumber() {
        click(R.id.btnCall);
        assertEquals("Please dial a number to Call", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        dial(R.id.pad5, R.id.pad9);
        click(R.id.btnCall);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:59"), call.getData());

        // The display is not cleared by a call, so these keys extend "59" to "59#1".
        dial(R.id.padHash, R.id.pad1);
        click(R.id.btnCall);
        // Decoding back to "59#1" shows the hash was encoded into the number instead of being read
        // as a URI fragment delimiter.
        assertEquals("59#1", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void smsStartsSendToOnlyWithANumber() {
        click(R.id.btnSendSms);
        assertEquals("Please dial a number to SMS", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        dial(R.id.pad7);
        click(R.id.btnSendSms);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Uri.parse("smsto:7"), sms.getData());

        dial(R.id.padHash, R.id.pad1);
        click(R.id.btnSendSms);
        assertEquals("7#1", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void saveContactAppliesOneBatchWithNameAndMobileNumber() throws Exception {
        click(R.id.btnSaveContact);
        assertEquals("Please dial a number to Add Contact", ShadowToast.getTextOfLatestToast());
        assertNull(latestDialog());

        dial(R.id.pad4, R.id.pad2);
        click(R.id.btnSaveContact);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming with an empty name only shows a toast; the check below proves no batch was
        // applied.
        assertEquals("Name field was empty", ShadowToast.getTextOfLatestToast());
        List<ContentProviderOperation> ops = shadowOf(activity.getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        assertTrue(ops.isEmpty());

        click(R.id.btnSaveContact);
        AlertDialog dialog = latestDialog();
        assertEquals("Add New Contact", shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("Ann");
        press(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("New contact added successfully", ShadowToast.getTextOfLatestToast());
        ops = shadowOf(activity.getContentResolver())
                .getContentProviderOperations(ContactsContract.AUTHORITY);
        assertEquals(3, ops.size());
        assertEquals(ContactsContract.RawContacts.CONTENT_URI, ops.get(0).getUri());
        // Operations 1 and 2 take the raw contact id as a back reference to operation 0; a fake
        // result whose URI ends in 7 lets the resolved values show that id as 7.
        ContentProviderResult[] rawContact = {new ContentProviderResult(Uri.parse("content://c/7"))};
        ContentValues name = ops.get(1).resolveValueBackReferences(rawContact, 1);
        assertEquals("Ann", name.getAsString(StructuredName.DISPLAY_NAME));
        assertEquals(7L, (long) name.getAsLong(StructuredName.RAW_CONTACT_ID));
        ContentValues number = ops.get(2).resolveValueBackReferences(rawContact, 1);
        assertEquals(Phone.CONTENT_ITEM_TYPE, number.getAsString(ContactsContract.Data.MIMETYPE));
        assertEquals("42", number.getAsString(Phone.NUMBER));
        assertEquals(Phone.TYPE_MOBILE, (int) number.getAsInteger(Phone.TYPE));
    }

    @Test
    public void pickedThemeIsStoredAndAppliedOnRestart() {
        click(R.id.btnSettings);
        // The negative button on the theme chooser closes it with no further dialog.
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(latestDialog().isShowing());

        click(R.id.btnSettings);
        shadowOf(latestDialog()).clickOnItem(2);
        AlertDialog confirm = latestDialog();
        assertEquals("Apply This Theme?", shadowOf(confirm).getTitle().toString());
        // Declining the confirmation reopens the chooser, which the next assertion sees as the
        // latest dialog.
        press(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Select Theme", shadowOf(latestDialog()).getTitle().toString());

        shadowOf(latestDialog()).clickOnItem(2);
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Confirming item 2 stores "2" at once, before any restart.
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(MainActivity.PREF_THEME, null));
        // The dialog shown after storing triggers recreation when confirmed, and the controller
        // then holds the new activity.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        MainActivity recreated = controller.get();
        assertNotSame(activity, recreated);
        assertEquals(R.style.StyleDialThemePink, (int) shadowOf(recreated).callGetThemeResId());
    }

    @Test
    public void backFinishesTheActivity() {
        // Both halves of the key press are sent, as the back handling may act on the release.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
