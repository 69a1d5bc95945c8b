/*
 * Logs in to the web service and checks geofences each time the service is started, using
 * GlobalStatics as the state shared with the rest of the app. If GPS devices are already loaded,
 * it builds the login URL without arguments and, when geofences exist, saves them to the database
 * on a background task. Otherwise it clears the shared state, reads the stored user and password,
 * and builds the URL from them and the telephony device ID. JsonReadTask then performs the login
 * off the main thread and, on success, updates markers, checks geofences and sends notifications
 * before stopping the service.
 */
package com.eltarex.cim;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.util.ArrayList;

public class BackgroundService extends Service
{
	@Override
	public IBinder onBind(Intent arg0) 
	{
		// Binding is not supported, so clients can only run this service through start requests.
		return null;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		System.out.println("Service Started");
		String loginURL = "";
		
		// When devices are already loaded, stored credentials are not reread and the no-argument
		// URL builder is used.
		if(GlobalStatics.gpsDevices.size() > 0)
		{
			loginURL = WebServiceHandler.getLoginURL();
			
			if(GlobalStatics.geofences.size() > 0)
			{
				//write geofence data to DB
				WriteGeofenceDataTask writeTask = new WriteGeofenceDataTask();
				writeTask.execute(new String[]{});
			}
		}
		else
		{
			// Shared state is cleared before user, pass and IMEI are repopulated below.
			GlobalStatics.clearData();
			
			//get user and password strings from the database
			DatabaseAdapter dbAdapter = new DatabaseAdapter(this);
			String[] userData = dbAdapter.getUserData();
			
			
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// getUserData always returns two entries, and both are empty strings when no row is
			// stored.
			loginURL = WebServiceHandler.getLoginURL(userData[0], userData[1], tManager.getDeviceId());
			
			GlobalStatics.user = userData[0];
	    	GlobalStatics.pass = userData[1];
	    	GlobalStatics.IMEI = tManager.getDeviceId();
		}
		
		JsonReadTask loginTask = new JsonReadTask();
		loginTask.execute(new String[] {loginURL});
		
		// If the process is killed, the system does not restart the service until the next
		// explicit start.
		return START_NOT_STICKY;
	}
	/**
	 * Saves the shared geofence list off the main thread; insertGeofencesData replaces the whole
	 * table.
	 */
	private class WriteGeofenceDataTask extends AsyncTask<String, Void, String>
	{
		@Override 
        protected void onPreExecute()
        {
        }
		@Override
		protected String doInBackground(String... params) 
		{
			//instantiate database adapter for writing
			DatabaseAdapter dbAdapter = new DatabaseAdapter(BackgroundService.this);
			dbAdapter.insertGeofencesData(GlobalStatics.geofences);
			
			return null;
		}
		@Override 
        protected void onPostExecute(String results)
		{  
        }
	}
	/**
	 * login is written in doInBackground and read in onPostExecute, which AsyncTask runs on the
	 * main thread after the background work finishes.
	 */
	private class JsonReadTask extends AsyncTask<String, Void, String>
	{
		int login = 0;
		
        @Override 
        protected void onPreExecute()
        {
        }
		@Override
		protected String doInBackground(String... params)
		{
			if(GlobalStatics.gpsDevices.size() <= 0)
			{
				DatabaseAdapter dbAdapter = new DatabaseAdapter(BackgroundService.this);
				dbAdapter.getGeofencesData();
			}
			
			login = WebServiceHandler.getLoginData(BackgroundService.this, params[0], 1);
			
			if(login == 1)
			{
				//login successful
			}
			return null;
		}
		@Override 
        protected void onPostExecute(String results)
		{
			System.out.println("Login:" + login);
			// Only a result of 1 leads to marker updates and geofence checks; for any other value
			// the task goes straight to stopSelf.
			if(login == 1)
			{
				if(GlobalStatics.gpsMarkers.size() > 0)
				{
					GlobalStatics.updateMarkers();
				}
				
				
				//check geofences
				ArrayList<GeofenceReport> reports = GlobalStatics.checkGeofences();
				
				if(reports.size() > 0)
		        {
		        	handleNotification(reports);
		        }
			}
			// The tasks are done, so the service can stop
			stopSelf();
        }
	}
	/**
	 * NotificationHandler receives this service as its context.
	 */
	public void handleNotification(ArrayList<GeofenceReport> _reports)
    {
    	NotificationHandler.sendGeofenceNotifications(this, _reports);
    }
}
