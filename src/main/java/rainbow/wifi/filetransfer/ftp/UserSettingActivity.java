/*
 * Shows and edits the FTP server settings kept in default shared preferences, and copies each
 * accepted change into the static fields of WifiFileTransferFTPMainActivity. onCreate fills the
 * summaries from those fields. It also hides the user and password entries while anonymous is set.
 * onResume registers this activity as the preference listener and onPause removes it, so changes
 * reach the static fields only while this screen is in front. onSharedPreferenceChanged checks the
 * port and idle timeout and writes the previous value back when input is rejected. The shared
 * folder comes from a fixed list dialog or from FileChooser, and both paths save it and refresh
 * the summary.
 */
package rainbow.wifi.filetransfer.ftp;

import static rainbow.wifi.filetransfer.ftp.WifiFileTransferFTPMainActivity.USBDrive;
import static rainbow.wifi.filetransfer.ftp.WifiFileTransferFTPMainActivity.anonymous;
import static rainbow.wifi.filetransfer.ftp.WifiFileTransferFTPMainActivity.idleTimeout;
import static rainbow.wifi.filetransfer.ftp.WifiFileTransferFTPMainActivity.password;
import static rainbow.wifi.filetransfer.ftp.WifiFileTransferFTPMainActivity.port;
import static rainbow.wifi.filetransfer.ftp.WifiFileTransferFTPMainActivity.readOnly;
import static rainbow.wifi.filetransfer.ftp.WifiFileTransferFTPMainActivity.realSdCard;
import static rainbow.wifi.filetransfer.ftp.WifiFileTransferFTPMainActivity.sharedFolder;
import static rainbow.wifi.filetransfer.ftp.WifiFileTransferFTPMainActivity.stayAwake;
import static rainbow.wifi.filetransfer.ftp.WifiFileTransferFTPMainActivity.user;
import static rainbow.wifi.filetransfer.ftp.WifiFileTransferFTPMainActivity.virtualSdCard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class UserSettingActivity extends PreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener {

	
	/**
	 * Request code passed to startActivityForResult for FileChooser; onActivityResult only acts on
	 * results carrying this code.
	 */
	private static final int REQUEST_PATH = 1;
	/**
	 * Entries of the folder choice dialog; the last entry is a label that opens FileChooser rather
	 * than a path.
	 */
	List<String> listShareFolders = new ArrayList<String>();
	/**
	 * Dialog id given to showDialog for the folder list and matched in onCreateDialog.
	 */
	final static public int choose_folder = 12;
	
	/**
	 * Kept as fields so the same entries can be added back to user_category after being removed
	 * for anonymous login.
	 */
	EditTextPreference userPreference;
	EditTextPreference passwordPreference;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// port ------------------
		EditTextPreference portPreference = 
				(EditTextPreference) findPreference("port");
		portPreference.setSummary(String.valueOf(port));
		
		// Tapping the entry prefills the edit box with the current port and puts the cursor at its
		// end, e.g. port 2221 puts it at position 4; any failure is ignored so the dialog still
		// opens.
		portPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		        EditTextPreference editPref = (EditTextPreference) preference;
		               
		        try {
		        	editPref.getEditText().setText(String.valueOf(port));
			    	editPref.getEditText().setSelection(String.valueOf(port).length());
		        } catch(Exception e){
		        }
		    	
		        return true;
		    }
		});
		// ---------------------
		
		
		//idleTimeout ------------------
		EditTextPreference idleTimeoutPreference = 
				(EditTextPreference) findPreference("idleTimeout");
		idleTimeoutPreference.setSummary(String.valueOf(idleTimeout));
		
		// Same prefill as for the port, using the current idle timeout, e.g. 60 puts the cursor at
		// position 2.
		idleTimeoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		        EditTextPreference editPref = (EditTextPreference) preference;
		               
		        try {
		        	editPref.getEditText().setText(String.valueOf(idleTimeout));
		        	editPref.getEditText().setSelection(String.valueOf(idleTimeout).length());
		        } catch(Exception e){
		        }
		    	
		        return true;
		    }
		});
		// ---------------------
		
		
		Preference sharedFolderPreference = 
				findPreference("sharedFolder");
		sharedFolderPreference.setSummary(sharedFolder);
		sharedFolderPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		    public boolean onPreferenceClick(Preference preference) {
		        // Opens the folder list built in onCreateDialog; returning false leaves the click
		        // to the default handling as well.
		        showDialog(choose_folder);
		        return false;
		    }
		});
		
		userPreference = 
				(EditTextPreference) findPreference("user");
		passwordPreference =
				(EditTextPreference) findPreference("password");
		// With anonymous login the user and password entries are removed from the category, while
		// the fields above keep their references.
		if (anonymous == true){
				PreferenceCategory mCategory = (PreferenceCategory) findPreference("user_category");
				mCategory.removePreference(userPreference);
				mCategory.removePreference(passwordPreference);
		} else {
			userPreference.setSummary(String.valueOf(user));
		}
	}
	
	/**
	 * Paired with onPause so the listener is only registered while this screen is visible.
	 */
	public void onResume(){
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
		.registerOnSharedPreferenceChangeListener(this);
	}
	public void onPause(){
		super.onPause();
    	getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
		
		// if port < 1024
		// only root can use port less that 1024
		int tmpPort = 0;
		Preference pref;
		if (key.equals("port")){
			pref = findPreference(key);
			
			try{
				tmpPort = Integer.parseInt(sharedPreferences.getString(key, 
						String.valueOf(port)));
			}catch(Exception e){
			}
			
			// Rejected case, e.g. 21 or unparseable text: the user is warned, and the last
			// accepted port is written back under the same key, so the static port field keeps its
			// old value.
			if(tmpPort < 1024){
			//pop up your alert
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle(getText(R.string.attention))
		        .setMessage( getText(R.string.port_notification) )
		        .setCancelable(false)
		               .setNegativeButton( getText(R.string.ok),
		                       new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        dialog.cancel();
		                   }
		               });
		        AlertDialog alert = builder.create();
		        alert.show();
				
				//set the summary
		        pref.setSummary(sharedPreferences.getString(key, String.valueOf(port)));
				// Store the previous port again
				SharedPreferences prefs = 
						PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(key, String.valueOf(port));
				
				// apply edits
				editor.commit();
			
			} else {
			    //set the summary
			    pref.setSummary(sharedPreferences.getString(key, String.valueOf(port)));
				// Only accepted values reach the static field, e.g. 2121 becomes the port shown in
				// the connection address on the main screen.
				port = tmpPort;
			}
		}
		
		// idleTimeout

		if (key.equals("idleTimeout")){
			pref = findPreference(key);

			// The parse result is discarded; the call only tests whether the stored string is
			// numeric, and if it is not, the previous idle timeout is written back under the same
			// key.
			try{
				Integer.parseInt(sharedPreferences.getString(key, 
						String.valueOf(idleTimeout)));
			}catch(Exception e){
				
			    //set the summary
				pref.setSummary(sharedPreferences.getString(key, String.valueOf(idleTimeout)));
				// Store the previous idle timeout again
				SharedPreferences prefs = 
						PreferenceManager.getDefaultSharedPreferences(this);
				SharedPreferences.Editor editor = prefs.edit();
				
				editor.putString(key, String.valueOf(idleTimeout));
				// apply edits
				editor.commit();
			}
			
		    pref.setSummary(sharedPreferences.getString(key, String.valueOf(idleTimeout)));
		    idleTimeout = Integer.parseInt(sharedPreferences.getString(key, 
					String.valueOf(idleTimeout)));
		}
		

		// anonymous
		if (key.equals("anonymous")){
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("user_category");
			
			// Each change of this key flips the static flag, and the user and password entries are
			// then removed or added back to match it.
			anonymous = !anonymous;
			
			if (anonymous == true){
				userPreference = 
						(EditTextPreference) findPreference("user");
				passwordPreference =
						(EditTextPreference) findPreference("password");
				mCategory.removePreference(userPreference);
				mCategory.removePreference(passwordPreference);
			}else{
				mCategory.addPreference(userPreference);
				mCategory.addPreference(passwordPreference);
			}
		}
		
		// stayAwake
		if (key.equals("stayAwake")){
			
			// stayAwake and readOnly are likewise flipped once per change of their keys.
			stayAwake = !stayAwake;		
		}

		// readOnly
		if (key.equals("readOnly")){
			readOnly = !readOnly;
		}

		// user
		if (key.equals("user")){
			SharedPreferences sharedPrefs = 
			  PreferenceManager.getDefaultSharedPreferences(this);
		  
			  // The new user name is read with the current value as default and shown as the
			  // summary; the password below is stored but never shown.
			  user = sharedPrefs.getString("user", user);
		  
			  userPreference = 
						(EditTextPreference) findPreference("user");
			  userPreference.setSummary(String.valueOf(user));
		}		
		if (key.equals("password")){
			SharedPreferences sharedPrefs = 
			  PreferenceManager.getDefaultSharedPreferences(this);
		  
			  password = sharedPrefs.getString("password", password);
		  
			  passwordPreference = 
						(EditTextPreference) findPreference("password");
		}


	}
	

	@Override
    protected Dialog onCreateDialog(int id) {
		final CharSequence charSequenceShareFolders[];
		AlertDialog dialog = null;
        switch(id) {
        case choose_folder:
        	// Choices are added in a fixed order: the root, then each storage location that is not
        	// null, then the chooser label. For example, with only a real SD card the list has
        	// three items.
        	listShareFolders.add("/");
        	if (realSdCard != null)
        		listShareFolders.add(realSdCard.getAbsolutePath());
        	if (virtualSdCard != null)
        		listShareFolders.add(virtualSdCard.getAbsolutePath());
        	if (USBDrive != null)
        		listShareFolders.add(USBDrive.getAbsolutePath());
        	listShareFolders.add((String)getText(R.string.choose_folder));
        	charSequenceShareFolders = listShareFolders.toArray(
        			         new CharSequence[listShareFolders.size()]);

	       	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	       	builder.setTitle(getText(R.string.choose_folder));
		
	       	// Nothing is preselected (-1). The label entry launches FileChooser; any other entry
	       	// is used as the path, saved under sharedFolder and shown as the summary. The dialog
	       	// is dismissed either way.
	       	builder.setSingleChoiceItems(charSequenceShareFolders, -1, 
        		new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int item) {
        			if(charSequenceShareFolders[item].equals(getText(R.string.choose_folder))){
        				Intent intent = new Intent(getApplicationContext(), FileChooser.class);
        				startActivityForResult(intent, REQUEST_PATH);
        			}else{
        				sharedFolder = (String) charSequenceShareFolders[item];
        				// Save the sharedFolder
        				SharedPreferences sharedPrefs = 
        				PreferenceManager.getDefaultSharedPreferences(UserSettingActivity.this);
				  		SharedPreferences.Editor prefEditor = sharedPrefs.edit();
				  		prefEditor.putString("sharedFolder", sharedFolder);
				  		prefEditor.commit();
				  		Preference sharedFolderPreference = 
									findPreference("sharedFolder");
				  		sharedFolderPreference.setSummary(sharedFolder);
        			}
			        dialog.dismiss();
			    }
			});
			
	       	dialog = builder.create();
	       	break;
        default:
        	dialog = null;
        	break;
        }
        return dialog;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful FileChooser result is used: its GetPath extra becomes the shared
		// folder, is saved and is shown, as when a listed entry is picked. A cancelled chooser
		// leaves the folder unchanged.
		if (requestCode == REQUEST_PATH) {
			
		  if (resultCode == RESULT_OK) {
	  
			  sharedFolder = data.getStringExtra("GetPath");
			  // Save the sharedFolder
			  SharedPreferences sharedPrefs = 
			  PreferenceManager.getDefaultSharedPreferences(this);
			  SharedPreferences.Editor prefEditor = sharedPrefs.edit();
			  prefEditor.putString("sharedFolder", sharedFolder);
			  prefEditor.commit();
			  Preference sharedFolderPreference = 
									findPreference("sharedFolder");
			  sharedFolderPreference.setSummary(sharedFolder);
		  }

	  }
}
}
