/*
 * Sets a track as ringtone, notification sound or alarm sound from a row's context menu, through
 * the screens' checks and SetRingtoneService. Before each test a StationServer is started over the
 * assets folder, external storage is mounted and write permission is granted; tests then take away
 * one condition at a time. Results are read back from Settings.System and by reading the content
 * the stored uri points at. heard collects the service's RINGTONE_SET and ERROR broadcasts, and
 * host.actionsRunBy counts what the service ran.
 */
package com.melrolio.KleberLucasMusicaGospel;

import static com.melrolio.KleberLucasMusicaGospel.ScreensTest.pickFromRowMenu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.os.Process;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import station.StationServer;

/** Setting a track as ringtone, notification or alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String R_SET = "com.melrolio.KleberLucasMusicaGospel.SetRingtoneService.";

    private final AppHost host = new AppHost();
    private final List<Intent> heard = host.listen(R_SET + "RINGTONE_SET", R_SET + "ERROR");
    private StationServer station;

    @Before
    public void allow() throws Exception {
        // StationServer is built with port 8765, src/main/assets and sample_tone_1.wav, and is
        // stopped after each test.
        station = new StationServer(8765, new File("src/main/assets"), "sample_tone_1.wav").start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopStation() {
        station.stop();
    }

    /**
     * Returns null when the setting has not been written.
     */
    private String setting(String name) {
        return Settings.System.getString(host.app.getContentResolver(), name);
    }

    /** The size of what the media store holds under a uri. */
    private long length(String uri) throws Exception {
        // Reads the whole stream only to count its bytes, so the stored copy can be compared with
        // the source file's length.
        try (java.io.InputStream in = host.app.getContentResolver().openInputStream(android.net.Uri.parse(uri))) {
            return in.readAllBytes().length;
        }
    }

    @Test
    public void eachSoundTypeBecomesThatDefault() throws Exception {
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        pickFromRowMenu(a, 0, "Set as ringtone");
        host.settle();
        assertNotNull(setting(Settings.System.RINGTONE));
        // Row 0's stored copy has the byte length of sample_tone_1.wav; below, row 1's matches
        // sample_tone_2.wav.
        assertEquals(new File("src/main/assets/sample_tone_1.wav").length(), length(setting(Settings.System.RINGTONE)));

        pickFromRowMenu(a, 1, "Set as notification sound");
        host.settle();
        assertNotNull(setting(Settings.System.NOTIFICATION_SOUND));
        assertEquals(new File("src/main/assets/sample_tone_2.wav").length(), length(setting(Settings.System.NOTIFICATION_SOUND)));

        pickFromRowMenu(a, 0, "Set as alarm sound");
        host.settle();
        assertNotNull(setting(Settings.System.ALARM_ALERT));
        // Setting row 0 as both ringtone and alarm gives two different stored uris.
        assertNotEquals(setting(Settings.System.RINGTONE), setting(Settings.System.ALARM_ALERT));
        // Three requests give three broadcasts, each RINGTONE_SET and none ERROR.
        assertEquals(3, heard.size());
        for (Intent i : heard) assertEquals(R_SET + "RINGTONE_SET", i.getAction());
    }

    @Test
    public void aTrackThatCannotBeCopiedIsAnError() {
        Audio570993 a = Robolectric.buildActivity(Audio570993.class).setup().get();
        host.settle();
        Playlist list = AppHost.field(a, "playlist");
        // Points the first item of the screen's own playlist at a file that does not exist, so the
        // copy fails, an ERROR is broadcast and the setting stays null.
        list.getItem(0).uri = "missing.wav";
        pickFromRowMenu(a, 0, "Set as notification sound");
        host.settle();
        assertEquals(R_SET + "ERROR", heard.get(0).getAction());
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void refusedWriteSettingsDropsTheRequest() {
        // With WRITE_SETTINGS refused through app ops, the pick shows a dialog whose positive
        // button opens ACTION_MANAGE_WRITE_SETTINGS.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio570993 a = Robolectric.buildActivity(Audio570993.class).setup().get();
        host.settle();
        pickFromRowMenu(a, 0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Returning from that screen with the permission still refused runs nothing in the service
        // and resets pendingRequestType to -1.
        a.onActivityResult(50, 0, null);
        host.settle();
        assertTrue(host.actionsRunBy(SetRingtoneService.class).isEmpty());
        assertEquals(-1, (int) AppHost.field(a, "pendingRequestType"));
    }

    @Test
    public void storageGrantedAfterTheRationaleSetsTheSoundAndRefusedDoesNot() {
        // Storage is denied with a rationale to show. The pick shows a dialog, its positive button
        // requests the permission with code 2, and a granted result for code 2 then sets the
        // notification sound.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        Audio570981 a = Robolectric.buildActivity(Audio570981.class).setup().get();
        host.settle();
        pickFromRowMenu(a, 0, "Set as notification sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(setting(Settings.System.NOTIFICATION_SOUND));

        pickFromRowMenu(a, 0, "Set as alarm sound");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // For the alarm, a denied result for code 3 sets nothing; the service count stays at 1,
        // from the earlier notification request.
        a.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(setting(Settings.System.ALARM_ALERT));
        assertEquals(1, host.actionsRunBy(SetRingtoneService.class).size());
    }

    @Test
    public void liveStreamsNoStorageAndNoTelephonyAreRefused() {
        Audio570993 a = Robolectric.buildActivity(Audio570993.class).setup().get();
        host.settle();
        // Row 2 of this screen is a live stream, which is refused with a toast.
        pickFromRowMenu(a, 2, "Set as alarm sound");
        assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage removed, the pick is refused with a toast; storage is mounted again before
        // the next case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        pickFromRowMenu(a, 0, "Set as ringtone");
        assertEquals("No external storage to save the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // With storage denied, the ringtone pick ends without a copy. Once the phone type is none,
        // a freshly built context menu has no ringtone item, and a late grant with code 1 gives
        // the no-phone toast.
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickFromRowMenu(a, 0, "Set as ringtone");
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        ScreensTest.row(a, 0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) assertNotEquals("Set as ringtone", menu.getItem(i).getTitle().toString());
        a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        // After storage is granted again, a notification sound still goes through, and it is the
        // only request the service ran.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pickFromRowMenu(a, 0, "Set as notification sound");
        host.settle();
        assertEquals(R_SET + "RINGTONE_SET", heard.get(0).getAction());
        assertEquals(1, host.actionsRunBy(SetRingtoneService.class).size());
    }
}
