/*
 * Builds the tracking server's request URLs, fetches a response body over HTTP POST, and parses
 * the JSON into the shared device state in GlobalStatics. connect() is the only network call. It
 * turns any failure into an empty string, which the parsing methods then see as a JSONException
 * and report as result 0. getLoginData creates or refreshes device entries. getRouteData attaches
 * a route to a device that is already known, so it only has effect after a login has filled
 * GlobalStatics.gpsIDs. loadBitmap separately downloads and resizes marker icons.
 */
package com.eltarex.cim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.esri.core.geometry.Point;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceHandler {

	/**
	 * Uses the credentials held in GlobalStatics. User and password are URL-encoded so special
	 * characters survive the query string.
	 */
	public static String getBaseURL() { return getBaseURL(GlobalStatics.user, GlobalStatics.pass, GlobalStatics.IMEI); }
	public static String getBaseURL(String _user, String _pass, String _IMEI) {
		return loginURL + "?user=" + Uri.encode(_user) + "&pass=" + Uri.encode(_pass) + "&imei=" + _IMEI;
	}

	public static String getLoginURL(){ return getBaseURL() + "&flota=0"; }
	public static String getLoginURL(String _user, String _pass, String _IMEI){
	    return getBaseURL(_user, _pass, _IMEI) + "&flota=0";
    }
	
	public static String getRouteURL(long gpsID, int _vertices){
		return getBaseURL() + "&ruta=" + gpsID + "&vertices=" + _vertices;
	}
	
	/**
	 * Returns null if the download, decode or scaling throws, so callers must handle a missing
	 * icon.
	 */
	public static Bitmap loadBitmap(Context context, String url){
		
		Bitmap scaledIcon = null;
		
		try {
	          InputStream in = new java.net.URL(url).openStream();
	          Bitmap srcIcon = BitmapFactory.decodeStream(in);
	          in.close();
	          
	          float targetWidth;
	          float targetHeight;
	          
	          float density = context.getResources().getDisplayMetrics().density;
	          
	          targetWidth = 45;
	          targetHeight = 45;
	          
	          double width = srcIcon.getWidth();
	          double height = srcIcon.getHeight();
	          
	          // the longer side is scaled to 45dp, the other keeps the aspect ratio
	          if(width <= height){
	        	  // Example: a 90x180 source at density 2 gives prop 0.5 and w = (int)(22.5) = 22,
	        	  // then 44. h = 90, so the result is 44x90 pixels. The width is truncated before
	        	  // the density multiply.
	        	  double prop = width / height;
	        	  int w = (int) (prop*targetWidth);
	        	  w = (int) (w*density);
	        	  int h = (int) (targetHeight*density);
	        	  scaledIcon = Bitmap.createScaledBitmap(srcIcon, w, h, false);
	          }else{
	        	  double prop = height / width;
	        	  int w = (int) (targetWidth*density);
	        	  int h = (int) (prop*targetHeight);
	        	  h = (int) (h*density);
	        	  scaledIcon = Bitmap.createScaledBitmap(srcIcon, w, h, false);
	          }
	          
		} catch (Exception e) {
	          Log.e("Error", String.valueOf(e.getMessage()));
	          scaledIcon = null;
	          e.printStackTrace();
	    }

		return scaledIcon;
	}
	
	/**
	 * Returns the whole body with a newline after each line, or "" on any exception.
	 */
	static String connect(String url) {
	
	  String result = "";
	
	  HttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
	  HttpPost httppost = new HttpPost(url);
	  InputStream inputStream = null;
	
	  try {
	
	
	      HttpResponse response = httpclient.execute(httppost);
	      HttpEntity entity = response.getEntity();
	
	      inputStream = entity.getContent();
	      // json is UTF-8 by default
	      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), 8);
	      StringBuilder sb = new StringBuilder();
	
	      String line = null;
	      while ((line = reader.readLine()) != null) {
	          sb.append(line).append("\n");
	      }
	      result = sb.toString();
	
	  } catch (Exception e) {
	
	  }finally{
	      // Closing failures are ignored so they cannot replace an already read result.
	      try{if(inputStream != null)inputStream.close();}catch(Exception squish){}
	  }
	
	  return result;
	
	}
	
	/**
	 * Returns the server's islogin value when parsing succeeds, and 0 when the response is empty
	 * or not valid JSON. When fleet is 1 it reads the whole "flota" array; otherwise it reads a
	 * single position from "gpsid".
	 */
	public static int getLoginData(Context context, String url, Integer fleet) {
	    
	  int login = 0;
	  String result = connect(url);
	  
	  // Removes the quotes around the tokens "A" and "B" before the text is parsed as JSON.
	  result = result.replace("\"A\"", "A");
	  result = result.replace("\"B\"", "B");
	  
	  try {
		  JSONObject jObject = new JSONObject(result);
		  Integer islogin = jObject.getInt("islogin");

          System.out.println(islogin);

		  // Any value other than 1 is passed straight back and no device data is touched.
		  if(islogin != 1) return islogin;

		  login = 1;

		  if(fleet == 1){
		
			  JSONArray jArray = jObject.getJSONArray("flota");
		
			  for (int i=0; i < jArray.length(); i++)
			  {
				  // Each entry has its own catch, so one malformed entry is skipped and the rest
				  // of the fleet still loads.
				  try {
					  
					  JSONObject arrayObject = jArray.getJSONObject(i);

					  long gpsID = arrayObject.getLong("gpsid");
                      // IDs 0 and -1 are skipped and never become devices.
                      if(gpsID == 0 || gpsID == -1) continue;

					  String gpsName = arrayObject.getString("gpsname");
					  double lati = arrayObject.getDouble("lat");
					  double lngi = arrayObject.getDouble("long");
					  String time = arrayObject.getString("time");
					  String date = arrayObject.getString("date");
					  String pdi_origen = arrayObject.getString("pdi_origen");
					  String pdi_destino = arrayObject.getString("pdi_destino");
					  String text = arrayObject.getString("text");
					  String smstext = arrayObject.getString("smstext");
					  String img = arrayObject.getString("img");

                      if(img.contains("iconos/.png"))img = "tracking.example/cliente/iconos/516.png";

					  if(!GlobalStatics.gpsIDs.contains(gpsID)){
						  GlobalStatics.addGPS(context, gpsID, gpsName, "http://" + img, time, lati, lngi, date, pdi_origen, pdi_destino, text, smstext);
					  }
					  else {
						  GlobalStatics.updateData(
								  GlobalStatics.gpsIDs.indexOf(gpsID), lati, lngi, time, date, pdi_origen, pdi_destino, text, smstext
						  );
					  }

				  } catch (JSONException e) {
				      e.printStackTrace();
				  }
			  }
		  }
		  else{
			  try{
				  JSONArray jArray = jObject.getJSONArray("gpsid");
				  JSONObject arrayObject = jArray.getJSONObject(0);
				  long gpsID = arrayObject.getLong("gpsid");
				  double lati = arrayObject.getDouble("lat");
				  double lngi = arrayObject.getDouble("long");
				  String time = arrayObject.getString("time");
				  
				  // The single-device response carries only position and time, so the text fields
				  // are cleared to empty strings.
				  GlobalStatics.updateData(
						  GlobalStatics.gpsIDs.indexOf(gpsID),
						  lati, lngi, time, "", "", "", "", ""
				  );
			  }catch(JSONException e){}
		  }
	
	      return islogin;
	
	  } catch (JSONException e) {
	
	      e.printStackTrace();
	
	  }
	  return login;
	
	}
	
	/**
	 * Returns islogin as for login. An empty "gpsruta" array makes getJSONObject(0) throw, so the
	 * method returns 1 without setting a route.
	 */
	public static int getRouteData(String url) {
	    
	  int login = 0;
	  String result = connect(url);
	  
	  try {
	
	      JSONObject jObject = new JSONObject(result);
	      Integer islogin = jObject.getInt("islogin");

		  if(islogin != 1) return islogin;

		  login = 1;
	
		  long gpsID = jObject.getLong("gpsid");
		  JSONArray jArray = jObject.getJSONArray("gpsruta");

		  ArrayList<Point> points = new ArrayList<>();

		  // The first array entry is read before filtering and passed to setRoute as the last
		  // known position.
		  JSONObject arrayObject = jArray.getJSONObject(0);
		  double lastlat = arrayObject.getDouble("lat");
		  double lastlng = arrayObject.getDouble("long");

		  for (int i=0; i < jArray.length(); i++)
		  {
			  try {

				  arrayObject = jArray.getJSONObject(i);
				  double lat = arrayObject.getDouble("lat");
				  double lng = arrayObject.getDouble("long");

                  // Points with a latitude or longitude of 0 or -1 are left out of the route.
                  if (lat == 0 || lat == -1 || lng == 0 || lng == -1)
                      continue;

                  if (GlobalStatics.gpsIDs.contains(gpsID)) {
                      // Each point is moved to the front, so the list ends up in reverse array
                      // order with every distinct point kept once, at its latest occurrence. For
                      // example, A,B,A becomes [A,B]. The match relies on Point equality.
                      if (points.contains(MapHandler.getPoint(lat, lng)))
                          points.remove(MapHandler.getPoint(lat, lng));
                      points.add(0, MapHandler.getPoint(lat, lng));
                  }


			  } catch (JSONException e) {}
		  }

		  // The route is set only for a device already registered and only when at least one point
		  // passed the filter.
		  if(GlobalStatics.gpsIDs.contains(gpsID) && points.size() > 0) {
			  GlobalStatics.gpsDevices.get(GlobalStatics.gpsIDs.indexOf(gpsID))
					  .setRoute(points, lastlat, lastlng);
		  }
	
	      return islogin;
	
	  } catch (JSONException e) {
      }
	return login;
	}

	/**
	 * Every request URL starts from this endpoint, with credentials and parameters appended as a
	 * query string.
	 */
	public static final String loginURL = "http://tracking.example/appA/login2.php";

}
