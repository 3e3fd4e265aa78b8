/*
 * Main screen that starts and stops the FTP server from a toggle button and shows the address
 * clients connect to. Settings live in static fields that loadUserSettings fills from default
 * shared preferences and the settings screen also writes. The server comes from StartFtpServer and
 * is kept in a static field together with the wake lock. Turning the toggle off or destroying the
 * activity releases both. If Wi-Fi is off the user is offered Wi-Fi settings; on return, a Handler
 * polls every 100 ms until Wi-Fi connects or the tries run out, then starts the server.
 */
package rainbow.wifi.filetransfer.ftp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

import org.apache.ftpserver.FtpServer;

public class WifiFileTransferFTPMainActivity 
extends SherlockActivity {
	
	/**
	 * Request code passed with the intent that opens the settings screen.
	 */
	public static final int RESULT_SETTINGS = 1;

	/**
	 * Storage roots offered as folder choices on the settings screen; a null entry is left out of
	 * that list.
	 */
	static File realSdCard = null;
	static File virtualSdCard = null;
	static File USBDrive = null;

	/**
	 * Defaults used until loadUserSettings finds stored values; with nothing stored, the shown
	 * address ends in port 2221.
	 */
	static String sharedFolder = "/";
	static int port = 2221;
	static boolean readOnly = false;
	static boolean stayAwake = true;
	static boolean anonymous = true;
	static String user = "";
	static String password = "";
	static int idleTimeout = 60;

	static PowerManager.WakeLock wakeLock;
	static FtpServer server;
	static {
		// Set in a static initializer so it is in place before this class does any network work;
		// false makes Java prefer IPv4 addresses.
		System.setProperty("java.net.preferIPv6Addresses", "false");
	}

	/**
	 * Set when the user leaves for Wi-Fi settings from the dialog, so onResume knows to try
	 * starting the server on return.
	 */
	private boolean gotoWifiSettings = false;

	public final static int alertDialogNeedToConnectToWifi = 0;
	private Handler mHandler;
	/**
	 * 100 ms between checks with a budget of 50 gives Wi-Fi about five seconds to connect.
	 */
	private int mInterval = 100; // 0.1 seconds
	private int times = 50;
	private ToggleButton toggleButtonStartStopServer;

	/**
	 * The next run is posted before updateStatus, so when updateStatus calls stopRepeatingTask,
	 * removeCallbacks cancels that pending post and the chain ends.
	 */
	Runnable mStatusChecker = new Runnable() {
		@Override 
		public void run() {
			ProgressBar mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
			mProgressBar.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mStatusChecker, mInterval);
			updateStatus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_wifi_file_transfer_ftp);

		// Loaded first so the static fields hold stored values before the toggle can start the
		// server.
		loadUserSettings();
		StorageDetect.storageDetect();

		mHandler = new Handler();

		toggleButtonStartStopServer = (ToggleButton) findViewById(R.id.toggleButtonStartStopServer);
		toggleButtonStartStopServer.setOnClickListener(start_stop_server);

		// Create an ad.
	    AdView adView = (AdView)this.findViewById(R.id.adView);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    // Start loading the ad in the background.
	    adView.loadAd(adRequest);
	}

	// if your device connect to wifi within "interval * times",
	// the server starts running and stops checking "connected"
	void startRepeatingTask() {
		// Resets the budget so each start gets the full count; the first check runs at once, not
		// after a delay.
		times = 50;
		mStatusChecker.run(); 
	}

	void stopRepeatingTask() {
		ProgressBar mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.GONE);
		mHandler.removeCallbacks(mStatusChecker);
	}

	protected void updateStatus() {
		// Decremented before the test, so of 50 calls only 49 actually check Wi-Fi and the 50th
		// stops polling.
		times--;
		ConnectivityManager connManager = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// only check for "interval * times" milliseconds
		if (times > 0) {
			if (wifi.isConnected() ) {
				server = StartFtpServer.startFtpServer(
						(PowerManager)getSystemService(Context.POWER_SERVICE));
				// Counts as running only when not null and not stopped; polling ends either way
				// because Wi-Fi did connect.
				if (server != null && !server.isStopped()) {
					notify_connection_URL();
					toggleButtonStartStopServer.setChecked(true);
				}
				stopRepeatingTask();
			} 
		} else {
			stopRepeatingTask();
		}
	}

	private void loadUserSettings(){

		SharedPreferences sharedPrefs = 
				PreferenceManager.getDefaultSharedPreferences(this);

		try{
			// Port and idle timeout are stored as strings; an unparseable value keeps the current
			// number.
			port = Integer.parseInt(sharedPrefs.getString("port", String.valueOf(port)));
		}catch(NumberFormatException e){
		}
		readOnly = sharedPrefs.getBoolean("readOnly", readOnly);
		anonymous = sharedPrefs.getBoolean("anonymous", anonymous);
		stayAwake = sharedPrefs.getBoolean("stayAwake", stayAwake);
		user = sharedPrefs.getString("user", user);
		password = sharedPrefs.getString("password", password);
		sharedFolder = sharedPrefs.getString("sharedFolder", sharedFolder);
		try{
			idleTimeout = Integer.parseInt( sharedPrefs.getString("idleTimeout", 
					String.valueOf(idleTimeout) ) );
		}catch(NumberFormatException e){ }
	}

	final View.OnClickListener start_stop_server = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// get the status of ToggleButton
			if(toggleButtonStartStopServer.isChecked()){
				
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifi.isConnected()) {
					server = StartFtpServer.startFtpServer(
							(PowerManager)getSystemService(Context.POWER_SERVICE));
					if (server != null && !server.isStopped() ) {
						notify_connection_URL();
					} else {
						// Unchecks the button when the server did not start, so the button matches
						// the server state.
						toggleButtonStartStopServer.setChecked(false);
					}	// server != null	
				} else {
					toggleButtonStartStopServer.setChecked(false);
					showDialog(alertDialogNeedToConnectToWifi);
				}	// wifi is connected
			}else{
 				// The wake lock is released and set to null here, so onDestroy's null check skips
 				// it afterwards.
 				if (wakeLock != null){
  				wakeLock.release();
  				wakeLock = null;
  			}
        
  			// Address views are cleared and the server stopped only if one exists; setting it to
  			// null keeps onDestroy from stopping it again.
  			if (server != null) {
  			    TextView state = (TextView)findViewById(R.id.state);
  			    state.setText(getText(R.string.ftp_server_off));
  			    TextView connectionURL = 
  			    		(TextView)findViewById(R.id.textViewConnectionInfo);
  			    connectionURL.setText("");
  			    connectionURL.setVisibility( View.INVISIBLE );
  			    TextView connectionAddress = 
  			    		(TextView)findViewById(R.id.textViewConnectionAddress);
  			    connectionAddress.setText("");
  			    connectionAddress.setVisibility( View.INVISIBLE );
  			    
        		    server.stop();
        		    server = null;
            } // server is not null
			}
		}	// onClick
	}; // start_stop_server

	protected void notify_connection_URL(){
		// notify user connection URL
		// you must connect wifi
		WifiManager wifiMngr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMngr.getConnectionInfo(); 
		int ip = wifiInfo.getIpAddress();

		String ipAddress = Formatter.formatIpAddress(ip);
		TextView state = (TextView)findViewById(R.id.state);
		state.setText(getText(R.string.ftp_server_on));
		TextView connectionURL = 
				(TextView)findViewById(R.id.textViewConnectionInfo);
		connectionURL.setText(getText(R.string.ftp_server_address));
		connectionURL.setVisibility( View.VISIBLE );
		TextView connectionAddress = 
				(TextView)findViewById(R.id.textViewConnectionAddress);            
		connectionAddress.setText(" ftp://" + ipAddress + ":"+ port + " ");
		connectionAddress.setVisibility( View.VISIBLE );
	}	// notify_connection_URL

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.menu_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_settings:
			Intent i = new Intent(this, UserSettingActivity.class);
			startActivityForResult(i, RESULT_SETTINGS);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	protected Dialog onCreateDialog(int id){
		Dialog dialog =null;
		AlertDialog.Builder builder;
		switch(id){
		case alertDialogNeedToConnectToWifi:
			builder = 
			new AlertDialog.Builder(this);
			builder.setTitle(getText(R.string.wifi_not_connected));
			builder.setMessage(getText(R.string.do_you_want_connect));
			builder.setPositiveButton(R.string.ok, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Flags the trip so onResume retries the start on return; the button stays
					// unchecked until then.
					gotoWifiSettings = true;
					toggleButtonStartStopServer.setChecked(false);
					Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
					startActivity(intent);

				}
			} );
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					toggleButtonStartStopServer.setChecked(false);
				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Runs once per trip to Wi-Fi settings because the flag is cleared first. If Wi-Fi is
		// already connected the server starts at once; if it is enabled or connecting but not yet
		// connected, polling begins.
		if(gotoWifiSettings){
			gotoWifiSettings = false;
			ConnectivityManager connManager = (ConnectivityManager) 
					getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			WifiManager wifi_service = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			if (wifi_service.isWifiEnabled() || wifi.isConnectedOrConnecting() ) {
				if (wifi.isConnected() ) {
					server = StartFtpServer.startFtpServer(
							(PowerManager)getSystemService(Context.POWER_SERVICE));
					if(server != null && !server.isStopped() ) {
						toggleButtonStartStopServer.setChecked(true);
						notify_connection_URL();
					}
				} else {
					startRepeatingTask();
				}
			}

		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the server and releases the wake lock when the activity is destroyed, so neither
		// outlives this screen.
		if (wakeLock != null){
			wakeLock.release();
			wakeLock = null;
		}
		if(server != null){
			server.stop();
			server=null;
		}
		
	
	}
}
