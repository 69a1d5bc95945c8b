package com.eltarex.cim;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Login screen. Each time it is created it stops the alarm, erases the stored user and geofences
 * and cancels the notification, so it always starts from a logged-out state.
 */
public class MainActivity extends AppCompatActivity {
    TelephonyManager telephonyManager;
    Button bLogIn;
    EditText bUser;
    EditText bPass;
    int permissionsRequestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Ask user for app permissions if necessary, in one request: a second one made while the
        // first is pending would be dropped
        ArrayList<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CALL_PHONE);
        }
        if (!permissions.isEmpty())
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), permissionsRequestCode);

        // Initializes the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Stops and resets the background service
        Intent intent = new Intent(this, BackgroundService.class);
        // Same service intent, request code 0 and flags as in MapActivity, so this PendingIntent
        // matches the one the alarm was set with and cancel() removes it.
        PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager alarm = (AlarmManager)getSystemService(ALARM_SERVICE);
        alarm.cancel(pintent);

        // Resets database data
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
        // Erasing the stored credentials keeps MapActivity's recovery path from silently logging
        // back in with an earlier user.
        databaseAdapter.eraseUserData();
        databaseAdapter.eraseGeofencesData();

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); // Used to read the device ID
        bLogIn = (Button)findViewById(R.id.am_button_logIn);
        bUser = (EditText)findViewById(R.id.am_editText_user);
        bPass = (EditText)findViewById(R.id.am_editText_pass);

        // Cancels any existing notifications
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationHandler.notificationID);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    // Triggered when clicking LOGIN button
    public void logIN(View view){
        accessWebService();
    }

    // The very start of retrieving data from the web server
    public void accessWebService() {
        // The device ID can't be read without the phone state permission, so it is asked for again
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Login stops here. The user has to tap LOGIN again after granting, because nothing in
            // this class resumes the login once the permission result arrives.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, permissionsRequestCode);
            return;
        }

        // Formulate URL
        String url = WebServiceHandler.getLoginURL(bUser.getText().toString(), bPass.getText().toString(), telephonyManager.getDeviceId());

        // Make user data global
        GlobalStatics.user = bUser.getText().toString();
        // The globals are filled before the server answers, so they hold the typed values even
        // when the login is rejected.
        GlobalStatics.pass = bPass.getText().toString();
        GlobalStatics.IMEI = telephonyManager.getDeviceId();

        // Write user data to the database
        DatabaseAdapter databaseAdapter = new DatabaseAdapter(this);
        // Only the non-blank fields are passed; the credentials stored here are what MapActivity
        // reads back if its static data is gone.
        if(databaseAdapter.insertUserData(bUser.getText().toString(),bPass.getText().toString()) >= 0){
        }

        // Send function to async task for it to complete
        JsonReadTask task = new JsonReadTask();
        task.execute(url);
    }

    // Triggered when login was successful
    public void launchMap(){
        Intent intent = new Intent(this, MapActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so leaving the map does not land
        // back here with an old form.
        finish();
    }


    // This class creates a separate thread so the app does not lock while connecting to
    // the server. Also takes advantage of that to show a loading dialog.
    private class JsonReadTask extends AsyncTask<String, Void, String> {
        /**
         * Built when the task is constructed, which happens on the UI thread in
         * accessWebService().
         */
        private ProgressDialog dialog = new ProgressDialog(MainActivity.this);
        int login = 0;

        @Override
        protected void onPreExecute() {
            dialog.setMessage("Iniciando Sesión...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Written on the worker thread and read in onPostExecute. AsyncTask makes that value
            // visible on the UI thread. Only 1 counts as success.
            login = WebServiceHandler.getLoginData(MainActivity.this, params[0], 1);
            return null;
        }

        @Override
        protected void onPostExecute(String results) {
            dialog.dismiss();
            if (login == 1){
                launchMap();
            }
            else{
                Toast toast = Toast.makeText(getApplicationContext(), "Usuario y/o Contraseña Incorrecta", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

}
