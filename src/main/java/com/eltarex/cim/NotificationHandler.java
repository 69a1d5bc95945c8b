/*
 * Turns geofence reports into a system notification that opens MapActivity when tapped, and queues
 * the same reports in GlobalStatics.pendingReports.
 */
package com.eltarex.cim;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;

public class NotificationHandler {

    /**
     * Every notification is posted under this single ID, so a new one replaces the previous one
     * instead of stacking.
     */
    public static int notificationID = 1205;

    public static void sendGeofenceNotifications(Context _context, ArrayList<GeofenceReport> _reports) {

        // An empty list also falls into the else branch: it shows the generic message and queues
        // nothing.
        if (_reports.size() == 1) {
            showNotification(_context, "Alerta!", _reports.get(0).generateBody());
            GlobalStatics.pendingReports.add(_reports.get(0));
        } else {
            showNotification(_context, "Alerta!", "Multiples notificaciones disponibles.");
            for (int i = 0; i < _reports.size(); i++) {
                GlobalStatics.pendingReports.add(_reports.get(i));
            }
        }
    }

    public static void showNotification(Context _context, String _title, String _body) {

        Intent in = new Intent(_context, MapActivity.class);
        // Request code 0 and no flags, so every notification's tap action opens the same
        // MapActivity intent.
        PendingIntent pIntent = PendingIntent.getActivity(_context,0, in, 0);

        Notification n = new NotificationCompat.Builder(_context)
                .setContentTitle(_title)
                .setContentText(_body)
                .setSmallIcon(R.drawable.ic_logo)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        NotificationManager notificationManager =
                (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationID, n);
    }
}
