/*
 * Drives the login screen against the tracking server that Steps.setUp starts with a fresh copy of
 * its account, vehicle and position files. A login sends the typed user and password with the
 * phone's device ID, fills GlobalStatics with the account's fleet, saves the credentials and opens
 * MapActivity; a refusal leaves the fleet empty and shows a toast. Some tests first append lines
 * to the copied files, so the change touches only that test's data. The last test calls
 * WebServiceHandler directly to check how login data filters and updates vehicles.
 */
package com.eltarex.cim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws IOException {
        Steps.setUp();
    }

    @Test
    public void theLoginScreenStartsFromTheLauncherIntent() {
        // Built from the package's launcher intent, so this also checks that MainActivity is the
        // launch entry.
        MainActivity main = Steps.loginScreen();
        assertEquals("CIM", main.getActionBar().getTitle().toString());
        assertTrue(main.findViewById(R.id.am_editText_user) instanceof EditText);
        assertTrue(main.findViewById(R.id.am_editText_pass) instanceof EditText);
        assertEquals("LOGIN", ((Button) main.findViewById(R.id.am_button_logIn)).getText().toString());
    }

    @Test
    public void logInLoadsTheAccountsFleetAndOpensTheMap() {
        // Success both starts MapActivity and finishes the login screen.
        MainActivity main = Steps.logIn("flota", "clave123");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The account's three vehicles arrive in this order, with their names in a parallel list.
        assertEquals(Arrays.asList(101L, 102L, 103L), GlobalStatics.gpsIDs);
        assertEquals(Arrays.asList("Camión 01", "Pickup 02", "Moto 03"), GlobalStatics.gpsNames);
        GPSDevice truck = GlobalStatics.gpsDevices.get(0);
        assertEquals(14.6070, truck.lat, 0);
        assertEquals(-90.5118, truck.lng, 0);
        assertEquals("http://tracking.example/cliente/iconos/camion.png", truck.imagePath);
        // The vehicle with no icon gets the default one.
        assertEquals("http://tracking.example/cliente/iconos/516.png", GlobalStatics.gpsDevices.get(1).imagePath);
        // One image per vehicle, each decoded to a real bitmap.
        assertEquals(3, GlobalStatics.images.size());
        for (Drawable image : GlobalStatics.images)
            assertNotNull(((BitmapDrawable) image).getBitmap());
        // The credentials are stored for a later session restore.
        assertArrayEquals(new String[] {"flota", "clave123"}, new DatabaseAdapter(main).getUserData());
    }

    @Test
    public void aWrongPasswordOrAnEmptyUserStaysOnTheLoginScreen() {
        // A wrong password and an empty user get the same toast and load no vehicles.
        for (String[] userAndPass : new String[][] {{"flota", "clave999"}, {"", "clave123"}}) {
            MainActivity main = Steps.logIn(userAndPass[0], userAndPass[1]);
            assertNull(shadowOf(main).getNextStartedActivity());
            assertEquals("Usuario y/o Contraseña Incorrecta", ShadowToast.getTextOfLatestToast());
            assertTrue(GlobalStatics.gpsIDs.isEmpty());
        }
    }

    @Test
    public void aPasswordWithAnAmpersandAHashAndASpaceLogsIn() throws IOException {
        // Appended as user;password;vehicle IDs. In a query string an unescaped & starts a new
        // field, # ends the query and a space is not allowed, so a successful login shows the
        // password reached the server intact.
        Files.write(Steps.data.resolve("cuentas.txt"), "otra;cl&ve #1;102\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        MainActivity main = Steps.logIn("otra", "cl&ve #1");
        assertTrue(main.isFinishing());
        assertEquals(Arrays.asList(102L), GlobalStatics.gpsIDs);
    }

    @Test
    public void withoutThePhonePermissionLoginAsksForItInsteadOfReadingTheDeviceId() {
        Application app = RuntimeEnvironment.getApplication();
        // Both checks refuse: the app's runtime permission and the telephony service's own check.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        MainActivity main = Steps.logIn("flota", "clave123");
        // Login stops to request READ_PHONE_STATE instead of finishing.
        assertFalse(main.isFinishing());
        assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // Once the permission is granted, a second click completes the login and loads all three
        // vehicles.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(true);
        main.findViewById(R.id.am_button_logIn).performClick();
        Steps.idle();
        assertTrue(main.isFinishing());
        assertEquals(3, GlobalStatics.gpsIDs.size());
    }

    @Test
    public void loginDataSkipsVehicleIdsZeroAndMinusOneAndUpdatesKnownVehicles() throws IOException {
        // A second entry for the account lists vehicle IDs 0, 101 and -1, and the vehicle and fix
        // files include 0 and -1, so only the app's own handling can drop them.
        Files.write(Steps.data.resolve("cuentas.txt"), "flota;clave123;0,101,-1\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        Files.write(Steps.data.resolve("vehiculos.txt"), "0;Sin GPS;\n-1;Baja;\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        Steps.addFix("0;14.6;-90.5;2026-12-12;08:00:00;;;;");
        Steps.addFix("-1;14.6;-90.5;2026-12-12;08:00:00;;;;");
        // The device ID is the one setUp gives the phone.
        String url = WebServiceHandler.getLoginURL("flota", "clave123", "356938035643809");
        // The last argument is 1 in both calls; here the call returns 1 and keeps only vehicle
        // 101.
        assertEquals(1, WebServiceHandler.getLoginData(RuntimeEnvironment.getApplication(), url, 1));
        assertEquals(Arrays.asList(101L), GlobalStatics.gpsIDs);

        // A newer fix for 101 and a second call: the existing device is updated in place, so the
        // fleet stays at one vehicle with the new latitude and time.
        Steps.addFix("101;14.6075;-90.5116;2026-12-12;08:15:00;;;En ruta;Sin novedad");
        assertEquals(1, WebServiceHandler.getLoginData(RuntimeEnvironment.getApplication(), url, 1));
        assertEquals(1, GlobalStatics.gpsDevices.size());
        assertEquals(14.6075, GlobalStatics.gpsDevices.get(0).lat, 0);
        assertEquals("08:15:00", GlobalStatics.gpsDevices.get(0).time);
    }
}
