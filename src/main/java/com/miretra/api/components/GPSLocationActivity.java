/*
 * Screen that drives a background tracking service through a bound interface. It starts and binds
 * the service on resume, toggles tracking with one button, and on stop sums the distance between
 * the recorded locations. A second button writes those locations as a KML line string to external
 * storage and asks another app to show the file. The connection callbacks set and clear the
 * service stub and both buttons read it, so the buttons act only while the service is bound. On
 * pause the binding is dropped, and the service is stopped when tracking is off.
 */
package com.miretra.api.components;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.miretra.api.R;
import com.miretra.services.ITrackingService;
import com.miretra.services.TrackingService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

public class GPSLocationActivity extends Activity {
	/**
	 * Fixed KML prefix that ends inside an open coordinates element; the export appends coordinate
	 * tuples after it, and KMLFooter closes every element it opened.
	 */
	private static final String KMLHeader =
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
	"<kml xmlns=\"http://www.opengis.net/kml/2.2\">" +
  	  "<Document>" +
    	  "<name>Paths</name>" +
    	  "<description>Examples of paths. Note that the tessellate tag is by " +
      "default set to 0. If you want to create tessellated lines, they must " +
      "be authored (or edited) directly in KML.</description>" +
    	  "<Style id=\"yellowLineGreenPoly\">" +
    	    "<LineStyle>" +
      		  "<color>7f00ffff</color>" +
      		  "<width>4</width>" +
    	    "</LineStyle>" +
    	    "<PolyStyle>" +
    		  "<color>7f00ff00</color>" +
    	    "</PolyStyle>" +
    	  "</Style>" +
    	  "<Placemark>" +
    	    "<name>Skate path</name>" +
    	    "<description>This is where you have skated on the canal</description>" +
    	    "<styleUrl>#yellowLineGreenPoly</styleUrl>" +
    	    "<LineString>" +
    	    "<extrude>1</extrude>" +
      		  "<tessellate>1</tessellate>" +
      		  "<altitudeMode>absolute</altitudeMode>" +
      		  "<coordinates>";
	
	private static final String KMLFooter =
      		  "</coordinates>" +
    	    "</LineString>" +
    	  "</Placemark>" +
  	  "</Document>" +
		"</kml>";
	
	private TextView lat = null;
	private TextView longi = null;
	private TextView dist = null;
	private TextView finaldist = null;
	private Button startstop = null;
	private boolean readUpdates = false;
	/**
	 * Remote tracking interface; null until onServiceConnected runs, and null again after an
	 * unexpected disconnect.
	 */
	private ITrackingService serviceStub = null;
	/**
	 * Records whether the last bindService call succeeded, so onPause unbinds only a binding that
	 * exists.
	 */
	private boolean bound = false;
	
	private ServiceConnection connection = new ServiceConnection() {
		// Called when the connection with the service is established
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	serviceStub = ITrackingService.Stub.asInterface(service);
	    	try {
	    		if (serviceStub.isTracking()) {
	    			// The label follows the service's current state, so returning to the screen
	    			// during tracking shows Stop; the button is enabled here, once a connection
	    			// exists.
	    			startstop.post(new Runnable() {
						public void run() {
							startstop.setEnabled(true);
	    					startstop.setText("Stop");
						}
	    			});
	    		} else {
	    			startstop.post(new Runnable() {
						public void run() {
							startstop.setEnabled(true);
							startstop.setText("Start");
						}
	    			});
	    		}
	    	} catch (RemoteException exception) {
	    		Log.e("GPSLocationActivity", exception.getMessage());
	    	}
	        Log.i("GPSLocationActivity", "Service connected");
	    }

	    // Called when the connection with the service disconnects unexpectedly
	    public void onServiceDisconnected(ComponentName className) {
	        serviceStub = null;
	        Log.i("GPSLocationActivity", "Service disconnected");
	    }
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps_loc);
		
		lat = (TextView) findViewById(R.id.lat);
		longi = (TextView) findViewById(R.id.longi);
		dist = (TextView) findViewById(R.id.dist);
		finaldist = (TextView) findViewById(R.id.finaldist);
		startstop = (Button) findViewById(R.id.startstop);
		startstop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// With no connection neither branch runs and the click does nothing; otherwise
					// each click flips the service between tracking and stopped.
					if (serviceStub != null && !serviceStub.isTracking()) {
						serviceStub.startTracking();
						startstop.post(new Runnable() {
							@Override
							public void run() {
								startstop.setText("Stop");
							}
			    		});
					} else if (serviceStub != null) {
						serviceStub.stopTracking();
						ArrayList<Location> list = (ArrayList<Location>) serviceStub.getLocations();
						int size = list.size();
						float finalDist = 0.0f;
						// Adds the metre distance of each consecutive pair, so n locations give
						// n-1 segments; for A, B, C with 100 m from A to B and 50 m from B to C
						// the total is 150 m, and a list of zero or one location leaves it at 0.
						for (int i=0; i<size-1; i++) {
							float[] results = {0.0f, 0.0f, 0.0f, 0.0f};
							Location.distanceBetween(list.get(i).getLatitude(), list.get(i).getLongitude(),
									list.get(i+1).getLatitude(), list.get(i+1).getLongitude(), results);
							finalDist += results[0];
						}
						
						finaldist.setText("Distance: " + finalDist + "m");
						startstop.post(new Runnable() {
							@Override
							public void run() {
								startstop.setText("Start");
							}
			    		});
					}
				} catch (RemoteException exception) {
					Log.e("GPSLocationActivity", "startstop: " + exception);
				}
			}
		});
		
		Button export = (Button) findViewById(R.id.export);
		export.setOnClickListener(new View.OnClickListener() {
			@Override
			@SuppressWarnings("unused")
			public void onClick(View v) {
				if (!readUpdates) {
					try {
						File root = Environment.getExternalStorageDirectory();
				        // When external storage cannot be written, the click ends with no file and
				        // no message.
				        if (root.canWrite()) {
				        	String finalKML = "";
				        	
				        	finalKML += KMLHeader;
				        	
				        	// The service stub may be null here if no service is bound; the
				        	// resulting exception is caught below, which says the export failed.
				        	List<Location> list = serviceStub.getLocations();
				        	
				        	// KML expects longitude first, then latitude and altitude; each
				        	// location becomes one tuple on its own line.
				        	for (Location l : list) {
				        		finalKML += l.getLongitude() + "," + 
				        					l.getLatitude() + "," + 
				        					l.getAltitude() + "\n";
				        	}
				        	
				        	finalKML += KMLFooter;
				        	
				            File kmlFile = new File(root, "path.kml");
				            BufferedWriter out = new BufferedWriter(new FileWriter(kmlFile));
				            // The finally block closes the writer even when writing fails; that
				            // failure then reaches the catch below and shows the failure toast.
				            try {
				            	out.write(finalKML);
				            } finally {
				            	out.close();
				            }
				            
				            Toast.makeText(GPSLocationActivity.this, "Exported KML", 500).show();
				            
				            // Opens a geo URI whose query names the exported file; if no app
				            // handles it, startActivity throws and the catch below reports an
				            // export failure.
				            Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW,
				            				Uri.parse("geo:0,0?q=file://" + kmlFile.getAbsolutePath()));
				            startActivity(myIntent);
				        }
					} catch (Exception e) {
						Toast.makeText(GPSLocationActivity.this, "Export failed", 500).show();
					}
				}
			}
		});
		
		lat.setText("Lat: " + 0.0);
		longi.setText("Lon: " + 0.0);
		dist.setText("Dis: " + 0.0);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The service is started explicitly because the bind passes no flags and so does not
		// create the service; once started, it also keeps running after this screen unbinds.
		if (!isServiceRunning(TrackingService.class.getName())) {
			startService(new Intent(TrackingService.class.getName()).setPackage(getPackageName()));
		}
		
	    bound = bindService(new Intent(TrackingService.class.getName()).setPackage(getPackageName()), 
	    		connection, 0);
    	
    	Log.i("com.miretra.GPSLocation", "Successful bind: " + bound);
	}
	
	@Override
	public void onPause() {
		try {
			// When the stub is null or tracking is on, the service is left running; a remote
			// failure while asking is ignored.
			if (serviceStub != null && !serviceStub.isTracking()) {
				// Not tracking: stop the service if it is running
				if (isServiceRunning(TrackingService.class.getName())) {
					stopService(new Intent(TrackingService.class.getName()).setPackage(getPackageName()));
				}
			}
		} catch (RemoteException exception) {

		}
		// The binding that onResume made is released in any state; onResume binds again.
		if (bound) {
			unbindService(connection);
			bound = false;
		}
		
		super.onPause();
	}
	
	/**
	 * Scans every running service the ActivityManager reports and compares its class name with the
	 * given full class name, stopping at the first match.
	 */
	private boolean isServiceRunning(String service) {
		boolean result = false;
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.equals(info.service.getClassName())) {
				result = true;
				break;
			}
		}
		return result;
	}
}
