/*
 * Builds the app's dialogs on top of a MapActivity: choosing the map type, picking a vehicle,
 * creating, viewing, editing and deleting geofences, listing geofence notifications, showing
 * vehicle details and asking to call for assistance. Vehicle choices read GlobalStatics.gpsNames,
 * gpsIDs and gpsDevices as parallel lists, so a position picked in one dialog is looked up at that
 * same position in the other lists. Dialogs that create, edit or delete geofences through a button
 * here then call mapActivity.writeGeofenceData(), except the delete button of the info dialog. The
 * create and edit dialogs share the static radius field, which their OK and Cancel buttons reset
 * to 200 as they close. Some dialogs open others: geofenceInfoDialog opens geofenceEditDialog, and
 * the notifications dialog opens assistanceDialog.
 */
package com.eltarex.cim;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.MapOptions;
import com.esri.android.map.MapView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds no state except radius; each static method builds its dialog and shows it before
 * returning, and the real work happens later in the list and button callbacks.
 */
public class DialogMaker {

    /**
     * Radius in metres of the geofence being set up in geofenceDialog or geofenceEditDialog,
     * shared by both because it is static. The seek bar writes progress*10 with 0 mapped to 5, so
     * progress 15 gives 150 and progress 0 gives 5. OK and Cancel put it back to 200, and
     * geofenceEditDialog overwrites it with the edited geofence's radius when it opens.
     */
    static int radius = 200;

    /**
     * Lets the user switch the base map; a tap applies the chosen MapOptions straight to _mapView
     * with no confirm step.
     */
    public static void mapTypeDialog(final MapActivity mapActivity, final MapView _mapView) {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mapActivity);
        builderSingle.setTitle("Tipo de Mapa:");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(
                mapActivity, android.R.layout.select_dialog_item);
        // The order of these four entries is the index order the switch below relies on (0 Normal,
        // 1 Satélite, 2 Híbrido, 3 Terreno), so adding or reordering an entry needs the matching
        // case changed.
        arrayAdapter.add("Normal");
        arrayAdapter.add("Satélite");
        arrayAdapter.add("Híbrido");
        arrayAdapter.add("Terreno");

        builderSingle.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the adapter position of the tapped row, so with four items only cases 0
                // to 3 can occur and default is reached only if more items are added.
                switch(which) {
                    case 0:
                        _mapView.setMapOptions(new MapOptions(MapOptions.MapType.STREETS));
                        break;
                    case 1:
                        _mapView.setMapOptions(new MapOptions(MapOptions.MapType.SATELLITE));
                        break;
                    case 2:
                        _mapView.setMapOptions(new MapOptions(MapOptions.MapType.HYBRID));
                        break;
                    case 3:
                        _mapView.setMapOptions(new MapOptions(MapOptions.MapType.TOPO));
                        break;
                    default:
                        dialog.dismiss();
                }
            }
        });
        builderSingle.show();
    }

    /**
     * Lists every name in GlobalStatics.gpsNames and, on a tap, makes that vehicle the activity's
     * current one, highlights it, opens its info window on _graphicsLayer and moves the map to its
     * marker.
     */
    public static void selectGPSDialog(final MapActivity _mapActivity, final MapView _mapView, final GraphicsLayer _graphicsLayer) {

        ArrayList<String> names = GlobalStatics.gpsNames;
        // A snapshot of the names at open time; the tapped index is later used on gpsIDs and
        // gpsDevices, so those lists must still line up with this snapshot when the user taps.
        final CharSequence items[] = names.toArray(new CharSequence[names.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(_mapActivity);
        builder.setTitle("Vehículos disponibles").setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position of the selected item
                _mapActivity.gpsID = GlobalStatics.gpsIDs.get(which);
                GlobalStatics.highlightGPS(which, true);
                MapHandler.showGPSInfoWindow(GlobalStatics.gpsDevices.get(which), _mapView, _graphicsLayer, _mapActivity);
                _mapView.centerAt(GlobalStatics.gpsDevices.get(which).getMarker().getPoint(), true);
                dialog.dismiss();

            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // create() comes before show() so the dialog's ListView can be styled first, with grey
        // one-pixel dividers including those by the header and footer.
        AlertDialog alertDialog = builder.create();
        ListView listView = alertDialog.getListView();
        listView.setDivider(new ColorDrawable(Color.GRAY));
        listView.setDividerHeight(1);
        listView.setFooterDividersEnabled(true);
        listView.setHeaderDividersEnabled(true);
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.show();
    }

    /**
     * Opens the form for a new geofence centred at _lat/_long for vehicle _gpsID; name, radius and
     * vehicle are read only when OK is pressed.
     */
    public static void geofenceDialog(final MapActivity mapActivity, final GraphicsLayer _graphicLayer, final double _lat, final double _long, final Long _gpsID) {

        // Vehicle IDs the new geofence will watch, starting with _gpsID; the picker below replaces
        // its content, and OK expands a list holding -1 into every ID in GlobalStatics.gpsIDs.
        final ArrayList<Long> gpsIDs = new ArrayList<>();
        gpsIDs.add(_gpsID);

        final Dialog dialog = new Dialog(mapActivity);
        dialog.setContentView(R.layout.dialog_geofence);
        dialog.setTitle("Generar Geocerca");


        Button okbtn = (Button)dialog.findViewById(R.id.dg_button_ok);
        Button cnlbtn = (Button)dialog.findViewById(R.id.dg_button_cnl);
        Button listbtn = (Button)dialog.findViewById(R.id.dg_button_list);
        final SeekBar sb = (SeekBar)dialog.findViewById(R.id.dg_seekBar);
        final TextView tv = (TextView)dialog.findViewById(R.id.dg_textView);
        final EditText et = (EditText)dialog.findViewById(R.id.dg_editText);
        final TextView gpsNameTV = (TextView)dialog.findViewById(R.id.dg_textView_gpsName);
        // Finds _gpsID's position in gpsIDs and reads the name at that same position in gpsNames.
        gpsNameTV.setText(GlobalStatics.gpsNames.get(GlobalStatics.gpsIDs.indexOf(_gpsID)));

        // The label shows whatever radius holds when the form opens, which is 200 after any
        // earlier OK or Cancel, until the seek bar moves.
        tv.setText(radius + "m");

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // For example, gpsIDs [-1] with GlobalStatics.gpsIDs [7, 9] becomes [7, 9]; the
                // long literal -1L is needed because an Integer -1 would not equal a Long in
                // contains().
                if(gpsIDs.contains(-1L)) {
                    gpsIDs.clear();
                    gpsIDs.addAll(GlobalStatics.gpsIDs);
                }
                String s = et.getText().toString();
                // Uses the shared radius as last set by the seek bar and the typed text as the
                // name as it stands.
                new Geofence(_graphicLayer, _lat, _long, 0, s, radius, gpsIDs, false);
                // Reset before closing so the next create dialog starts from 200 rather than this
                // geofence's radius.
                radius = 200;
                mapActivity.writeGeofenceData();
                dialog.dismiss();
            }
        });

        cnlbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                radius = 200;
                dialog.dismiss();
            }
        });

        // Opens a second list dialog on top of the form for picking a single vehicle; the form
        // stays open underneath.
        listbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                /* Set to select specific car */
                ArrayList<String> names = GlobalStatics.gpsNames;
                final CharSequence items[] = names.toArray(new CharSequence[names.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(mapActivity);
                builder.setTitle("Vehículos Disponibles").setItems(items, new DialogInterface.OnClickListener() {
                    // This dialog parameter shadows the outer form, so dismiss() below closes only
                    // the picker.
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        mapActivity.gpsID = GlobalStatics.gpsIDs.get(which);
                        // Clearing first makes a pick replace any earlier choice, -1 included,
                        // instead of adding to it.
                        gpsIDs.clear();
                        gpsIDs.add(GlobalStatics.gpsIDs.get(which));
                        // names is the same list as GlobalStatics.gpsNames, so this name lines up
                        // with the ID added just above.
                        gpsNameTV.setText(names.get(which));
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                // Progress moves in 10 m steps, so progress 23 gives 230; 0 is raised to 5 so the
                // seek bar cannot produce a zero radius.
                radius = arg1*10;
                if(radius == 0)
                    radius = 5;
                tv.setText(radius+"m");
            }
        });

        dialog.show();
    }

    /**
     * Opens the same form layout as geofenceDialog, prefilled from _geofence, and applies the
     * changes to that same object when OK is pressed.
     */
    public static void geofenceEditDialog(final MapActivity mapActivity, final MapView _mapView, final Geofence _geofence) {

        // A copy of the geofence's list, so a vehicle picked below applies only when OK is pressed.
        final ArrayList<Long> gpsIDs = new ArrayList<>(_geofence.gpsIDs);
        final String name = _geofence.name;
        // Loads the geofence's radius into the shared field, so if the seek bar is left alone OK
        // writes back the original value.
        radius = _geofence.radius;
        // The first watched ID decides which vehicle name the form shows.
        final Long _gpsID = _geofence.gpsIDs.get(0);

        final Dialog dialog = new Dialog(mapActivity);
        dialog.setContentView(R.layout.dialog_geofence);
        dialog.setTitle("Editar Geocerca");


        Button okbtn = (Button)dialog.findViewById(R.id.dg_button_ok);
        Button cnlbtn = (Button)dialog.findViewById(R.id.dg_button_cnl);
        Button listbtn = (Button)dialog.findViewById(R.id.dg_button_list);
        final SeekBar sb = (SeekBar)dialog.findViewById(R.id.dg_seekBar);
        final TextView tv = (TextView)dialog.findViewById(R.id.dg_textView);
        final EditText et = (EditText)dialog.findViewById(R.id.dg_editText);
        final TextView gpsNameTV = (TextView)dialog.findViewById(R.id.dg_textView_gpsName);
        gpsNameTV.setText(GlobalStatics.gpsNames.get(GlobalStatics.gpsIDs.indexOf(_gpsID)));

        et.setText(name);
        tv.setText(radius + "m");
        // setProgress runs before the listener is attached below, so the loaded radius skips the
        // *10 mapping: radius 155 gives progress 15 while radius stays 155 until the bar is moved.
        sb.setProgress(radius/10);

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if(gpsIDs.contains(-1L)) {
                    gpsIDs.clear();
                    gpsIDs.addAll(GlobalStatics.gpsIDs);
                }

                String s = et.getText().toString();
                // An empty name field keeps the old name instead of saving a blank one.
                if(s.isEmpty())
                    s = name;

                // Hands the geofence the gpsIDs copy as it stands after any -1 expansion.
                _geofence.editGeofenceData(s, radius, gpsIDs);
                radius = 200;

                mapActivity.writeGeofenceData();
                // checkGeofence takes the geofence's position in GlobalStatics.geofences, looked
                // up after the edit.
                GlobalStatics.checkGeofence(GlobalStatics.geofences.indexOf(_geofence));
                // The first watched vehicle becomes the current one, and its position in
                // GlobalStatics.gpsIDs is what highlightGPS receives.
                mapActivity.gpsID = gpsIDs.get(0);
                GlobalStatics.highlightGPS(GlobalStatics.gpsIDs.indexOf(gpsIDs.get(0)), false);
                dialog.dismiss();
            }
        });

        cnlbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                radius = 200;
                dialog.dismiss();
            }
        });

        // Unlike the picker in geofenceDialog, this one leaves mapActivity.gpsID alone; the
        // current vehicle changes only on OK.
        listbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                /* Set to select specific car */
                ArrayList<String> names = GlobalStatics.gpsNames;
                final CharSequence items[] = names.toArray(new CharSequence[names.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(mapActivity);
                builder.setTitle("Vehículos disponibles").setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position of the selected item
                        gpsIDs.clear();
                        gpsIDs.add(GlobalStatics.gpsIDs.get(which));
                        gpsNameTV.setText(names.get(which));
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }
            @Override
            public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {
                // Same mapping as in geofenceDialog: progress times 10 metres, with 0 raised to 5.
                radius = arg1*10;
                if(radius == 0)
                    radius = 5;
                tv.setText(radius+"m");
            }
        });

        dialog.show();
    }

    /**
     * Shows a read-only summary of _geofence with buttons to close it, delete it or open it for
     * editing.
     */
    public static void geofenceInfoDialog(final MapActivity mapActivity, final MapView _mapView, final Geofence _geofence) {

        final Dialog dialog = new Dialog(mapActivity);
        dialog.setContentView(R.layout.dialog_geofence_info);
        dialog.setTitle("Configurar Geocerca");

        Button okbtn = (Button)dialog.findViewById(R.id.dgi_button_ok);
        Button delbtn = (Button)dialog.findViewById(R.id.dgi_button_del);
        Button editbtn = (Button)dialog.findViewById(R.id.dgi_button_edit);
        TextView tname = (TextView)dialog.findViewById(R.id.dgi_textView_name);
        TextView tlati = (TextView)dialog.findViewById(R.id.dgi_textView_lati);
        TextView tlongi = (TextView)dialog.findViewById(R.id.dgi_textView_longi);
        TextView tradius = (TextView)dialog.findViewById(R.id.dgi_textView_radius);
        TextView tcar = (TextView)dialog.findViewById(R.id.dgi_textView_car);

        tname.setText(_geofence.name);
        tlati.setText("" + _geofence.lat);
        tlongi.setText("" + _geofence.lng);
        tradius.setText(_geofence.radius+"m");
        // Finds _geofence in GlobalStatics.geofences with indexOf, reads that entry back, and maps
        // its first vehicle ID to a name through the parallel gpsIDs and gpsNames lists.
        tcar.setText(""+GlobalStatics.gpsNames.get(GlobalStatics.gpsIDs.indexOf(GlobalStatics.geofences.get(GlobalStatics.geofences.indexOf(_geofence)).gpsIDs.get(0))));

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        delbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                GlobalStatics.deleteGeofence(_geofence);
                dialog.dismiss();

            }
        });

        editbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // The edit form is shown before this dialog is dismissed, and both work on the
                // same Geofence object.
                DialogMaker.geofenceEditDialog(mapActivity, _mapView, _geofence);
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Lists one checkable row per geofence report; toggling a row jumps to its vehicle, and the
     * negative button deletes the geofences of the checked rows while the dialog stays open.
     */
    public static void notificationsDialog(final MapActivity _mapActivity, final MapView _mapView, TelephonyManager _telephonyManager, ArrayList<GeofenceReport> _geofenceReports) {

        // A private copy keeps row positions tied to reports even if the caller's list changes
        // while the dialog is open.
        final ArrayList<GeofenceReport> reports = new ArrayList<>(_geofenceReports);

        ArrayList<String> messages = new ArrayList<String>();
        // messages is filled in the same order as reports, so item i is report i.
        for(int i = 0; i < reports.size(); i++) {
            messages.add(reports.get(i).generateBody());
        }
        CharSequence items[] = messages.toArray(new CharSequence[messages.size()]);
        final ArrayList<Integer> selectedItems = new ArrayList<>();
        final AlertDialog.Builder builder = new AlertDialog.Builder(_mapActivity);

        builder.setTitle("Notificaciones");

        // With no reports the list has no rows and this message is shown instead.
        if (messages.isEmpty()) {
            builder.setMessage("-No hay notificaciones nuevas.");
        }

        // Passing null starts every row unchecked.
        builder.setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {

                        // Runs on each toggle, checked or unchecked, so unchecking a row still
                        // recentres the map and calls setAlert again.
                        GPSDevice alertGPS = reports.get(indexSelected).gpsDevice;
                        _mapActivity.gpsID = alertGPS.id;
                        GlobalStatics.highlightGPS(GlobalStatics.gpsDevices.indexOf(alertGPS), true);
                        _mapView.centerAt(alertGPS.point, true);
                        alertGPS.setAlert();
                        // A geofence already marked deleted is not given setAlert.
                        if (reports.get(indexSelected).geofence.isDeleted == false) {
                            Geofence alertGeofence = reports.get(indexSelected).geofence;
                            alertGeofence.setAlert();
                        }
                        if (isChecked) {
                            selectedItems.add(indexSelected);
                        } else if (selectedItems.contains(indexSelected)) {
                            // Integer.valueOf makes remove() match by value: with [1, 4],
                            // unchecking row 1 leaves [4], whereas remove(1) by position would
                            // drop the 4 and leave [1].
                            selectedItems.remove(Integer.valueOf(indexSelected));
                        }
                    }
        });
        // Empty listeners still make the builder create the negative and neutral buttons; their
        // real handlers are set in onShow below.
        builder.setNegativeButton("Borrar GC.", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setNeutralButton("Asistencia!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        ListView listView = alertDialog.getListView();
        listView.setDivider(new ColorDrawable(Color.GRAY));
        listView.setDividerHeight(1);
        listView.setMinimumHeight(ListView.LayoutParams.WRAP_CONTENT);

        // getButton() returns the buttons only once the dialog is shown, so handlers go here; a
        // View.OnClickListener set directly replaces the builder's click handling, so these two
        // buttons no longer dismiss the dialog.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button neutralButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                neutralButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The notifications dialog stays open beneath the assistance prompt.
                        DialogMaker.assistanceDialog(_mapActivity);

                    }
                });

                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Each distinct non-null geofence is collected once, so two checked
                        // reports on geofence G at rows 0 and 2 give [G] and G is deleted once.
                        ArrayList<Geofence> deleteGeofences = new ArrayList<>();
                        int i;
                        for(i = 0; i < selectedItems.size(); i++) {

                            if(reports.get(selectedItems.get(i)).geofence!=null && !deleteGeofences.contains(reports.get(selectedItems.get(i)).geofence))
                                deleteGeofences.add(reports.get(selectedItems.get(i)).geofence);

                            // Greys out rows that were handled and blocks their clicks so they
                            // cannot be checked again. Child views count from the first visible
                            // row, and a row scrolled out of view has none.
                            View row = alertDialog.getListView().getChildAt(selectedItems.get(i) - alertDialog.getListView().getFirstVisiblePosition());
                            if (row == null)
                                continue;
                            row.setEnabled(false);
                            row.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    //do nothing :P
                                }
                            });
                        }

                        // Deletion runs only after every selected row is gathered, which keeps
                        // each geofence's delete() to a single call.
                        for(i = 0; i < deleteGeofences.size(); i++) {
                            deleteGeofences.get(i).delete();
                        }

                        // Clearing makes a second press act only on rows checked after this one.
                        selectedItems.clear();
                        _mapActivity.writeGeofenceData();
                    }
                });
            }
        });

        alertDialog.show();

    }

    /**
     * Shows a vehicle's name, coordinates and time, with buttons to close, drop a quick geofence
     * at the vehicle or request its route.
     */
    public static void gpsInfoDialog(final MapActivity mapActivity, final GraphicsLayer _graphicLayer, final GPSDevice _gpsDevice) {

        final Dialog dialog = new Dialog(mapActivity);
        dialog.setContentView(R.layout.dialog_car_info);
        dialog.setTitle("Información del Vehículos");


        Button okbtn = (Button)dialog.findViewById(R.id.dci_button_ok);
        Button geobtn = (Button)dialog.findViewById(R.id.dci_button_geofence);
        final Button routebtn = (Button) dialog.findViewById(R.id.dci_button_route);
        // Tints the geofence button's background with a LightingColorFilter that uses the same
        // value to multiply and to add.
        geobtn.getBackground().setColorFilter(new LightingColorFilter(0xFFB700, 0xFFB700));
        TextView tname = (TextView)dialog.findViewById(R.id.dci_textView_name);
        TextView tlati = (TextView)dialog.findViewById(R.id.dci_textView_lati);
        TextView tlongi = (TextView)dialog.findViewById(R.id.dci_textView_longi);
        TextView ttime = (TextView)dialog.findViewById(R.id.dci_textView_time);

        tname.setText(_gpsDevice.getName());
        tlati.setText("" + _gpsDevice.lat);
        tlongi.setText("" + _gpsDevice.lng);
        ttime.setText("" + _gpsDevice.time);

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });

        geobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Creates a geofence named INSTANT at the vehicle's current coordinates with a 40
                // m radius, watching only this vehicle; its ID is found from the device's position
                // in gpsDevices, read at that position in the parallel gpsIDs.
                new Geofence(_graphicLayer, _gpsDevice.lat, _gpsDevice.lng, 1, "INSTANT", 40, new ArrayList<Long>(Arrays.asList(GlobalStatics.gpsIDs.get(GlobalStatics.gpsDevices.indexOf(_gpsDevice)))), false);
                mapActivity.writeGeofenceData();
                dialog.dismiss();
            }
        });
        routebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The route is requested with the device's own id field, and the dialog closes
                // without waiting for it.
                mapActivity.getRoute(_gpsDevice.id);
                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Asks for confirmation before placing a phone call to the assistance number shown in the
     * message.
     */
    public static void assistanceDialog(final MapActivity _mapActivity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(_mapActivity);
        builder.setTitle("Advertencia");
        builder.setMessage("-¿Desea llamar a la central de asistencia?\n (+502 55550100)");

        builder.setPositiveButton("Llamar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String number = "tel:+50255550100";
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse(number));
                // ACTION_CALL dials without further user input and needs CALL_PHONE; if it is not
                // granted the tap only closes the dialog, with no call and no permission request.
                int permissionCheck = ContextCompat.checkSelfPermission(_mapActivity, Manifest.permission.CALL_PHONE);
                if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                    _mapActivity.startActivity(callIntent);

                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // builder.show() creates, shows and returns the dialog, so the outside-tap setting applies
        // to the dialog already on screen.
        Dialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(true);

    }
}
