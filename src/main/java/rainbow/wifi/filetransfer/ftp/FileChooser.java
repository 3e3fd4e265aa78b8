/*
 * Lets the user browse storage folders and send the chosen folder's path back to the calling
 * activity. onCreate adds one action-bar tab per storage root that WifiFileTransferFTPMainActivity
 * has set (virtual SD card, real SD card, USB drive) and opens the first one found. fill builds
 * the list for currentDir. Clicking a folder or the ".." entry, or selecting a tab, moves
 * currentDir and calls fill again. The Choose button returns currentDir, and Cancel closes without
 * a result.
 */
package rainbow.wifi.filetransfer.ftp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileChooser extends SherlockListActivity implements ActionBar.TabListener {
    public static final int progress_bar_type = 0;
    private FileArrayAdapter adapter;
    private File currentDir;
    /**
     * Static, so it outlives this activity; onCreate sets it to the first storage root found, in
     * the order virtual, real, USB.
     */
    public static File defaultTab = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_of_files_and_folders);
		
		// Used only when none of the three storage roots is set; otherwise one of the branches
		// below replaces it.
		currentDir = new File(Environment.getExternalStorageDirectory().getPath());
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		int numberOfTabs = 0;
		
		if(WifiFileTransferFTPMainActivity.virtualSdCard != null){
			numberOfTabs++;
			createTab(WifiFileTransferFTPMainActivity.virtualSdCard);
			currentDir = WifiFileTransferFTPMainActivity.virtualSdCard;
			defaultTab = WifiFileTransferFTPMainActivity.virtualSdCard;
		}
		if(WifiFileTransferFTPMainActivity.realSdCard !=  null){
			numberOfTabs++;
			createTab(WifiFileTransferFTPMainActivity.realSdCard);
			if(defaultTab == null){
				currentDir = WifiFileTransferFTPMainActivity.realSdCard;
				defaultTab = WifiFileTransferFTPMainActivity.realSdCard;			}
		}
		if(WifiFileTransferFTPMainActivity.USBDrive !=  null){
			numberOfTabs++;
			createTab(WifiFileTransferFTPMainActivity.USBDrive);
			if(defaultTab == null){
				currentDir = WifiFileTransferFTPMainActivity.USBDrive;
				defaultTab = WifiFileTransferFTPMainActivity.USBDrive;			}
		}
		// The list is filled after all tabs are added, so it shows the default root chosen above.
		fill(currentDir);
		Button buttonChoose = (Button) findViewById(R.id.buttonChoose);
		buttonChoose.setOnClickListener(choose_folder);
		Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(cancel_choosing);
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.menu_settings, menu);
        return true;
    }
		
	@Override	// Method for action bar item select
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        switch (item.getItemId()) {
            case R.id.menu_settings:
          	
            	Intent i = new Intent(this, UserSettingActivity.class);
            	// The result of the settings screen comes back to this activity under the main
            	// activity's RESULT_SETTINGS code.
            	startActivityForResult(i, WifiFileTransferFTPMainActivity.RESULT_SETTINGS);
            break;
            
            default:
            break;
        }
        return true;
    }
	
    /**
     * Replaces the list adapter with f's contents: folders sorted first, then files sorted, each
     * group by Item's natural order, with a ".." entry on top unless f is a storage root.
     */
    private void fill(File f) {
    	File[]dirs = f.listFiles();       
    	this.setTitle(getText(R.string.current_dir)+" "+f.getName());
    	List<Item>dir = new ArrayList<Item>();
    	List<Item>fls = new ArrayList<Item>();
    	try{
    		// If listFiles returned null (unreadable or not a directory), this loop throws, the
    		// catch below swallows it, and the list shows only the ".." entry.
    		for(File ff: dirs){				       				       	
    			Date lastModDate = new Date(ff.lastModified());
    			DateFormat formater = DateFormat.getDateTimeInstance();
    			String date_modify = formater.format(lastModDate);			       		
    			if(ff.isDirectory()){				       			
    				File[] fbuf = ff.listFiles();
    				// A subfolder that can't be listed is shown as "0 item".
    				int buf = (fbuf!= null) ? fbuf.length : 0;
    				String num_item = String.valueOf(buf);			       			
    				if(buf == 0) num_item = num_item + " item";
    				else num_item = num_item + " items";
					dir.add(new Item(ff.getName(),num_item,date_modify,ff.getAbsolutePath(),"directory_icon"));
    			} else{
    				// Takes the last two characters of the name; a name shorter than two
    				// characters is used whole and so can never match ".x".
    				String last = ff.getName().length() < 2 ? ff.getName() : new StringBuilder(Character.toString(ff.getName().charAt(ff.getName().length() - 2))).append(Character.toString(ff.getName().charAt(ff.getName().length() - 1))).toString();
    				String file_icon = "file_icon";
    				if (last.equals(".x")) file_icon = "encrypted_file_icon";
    				float size = ff.length();
    				// Thresholds are binary: e.g. 5,242,880 bytes gives size/1024 = 5120, which is
    				// over 1024 but not over 1048576, so it shows as "5.0 MB".
    				if ( size < 1024 )
    		    		fls.add(new Item(ff.getName(),Long.toString(Math.round(size )) + " Byte",date_modify,ff.getAbsolutePath(),file_icon));
    				else if ((size/1024) > 1048576)
    					fls.add(new Item(ff.getName(),Double.toString(RoundResult((size/(1024*1024*1024)),2)) + " GB",date_modify,ff.getAbsolutePath(),file_icon));				    					       		
    				else if ((size/1024) > 1024)
    					fls.add(new Item(ff.getName(),Double.toString(RoundResult((size/1048576),2)) + " MB",date_modify,ff.getAbsolutePath(),file_icon));
    				else if(size >= 1024)
    		    		fls.add(new Item(ff.getName(),Double.toString(RoundResult((size/1024),2)) + " KB",date_modify,ff.getAbsolutePath(),file_icon));
		    	}
    		}
    	} catch(Exception e)
    	{			       		
    	}
    	Collections.sort(dir);
    	Collections.sort(fls);
    	dir.addAll(fls);
    	
    	// Roots get no ".." entry, so the user can't climb above a storage root.
    	if(!f.equals(WifiFileTransferFTPMainActivity.realSdCard) && !f.equals(WifiFileTransferFTPMainActivity.virtualSdCard) && !f.equals(WifiFileTransferFTPMainActivity.USBDrive))
    		dir.add(0,new Item("..",getString(R.string.parent_directory),"",f.getParent(),"directory_up")); 
    	adapter = new FileArrayAdapter(FileChooser.this,R.layout.file_view,dir);
    	this.setListAdapter(adapter);
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Item o = adapter.getItem(position);
		// Only folder and ".." entries navigate; clicking a file does nothing.
		if(o.getImage().equalsIgnoreCase("directory_icon")||o.getImage().equalsIgnoreCase("directory_up")){
			currentDir = new File(o.getPath());
			fill(currentDir);
		}
	}

	final View.OnClickListener cancel_choosing = new View.OnClickListener(){
		public void onClick(View v){	
			FileChooser.this.finish();
    	}
	};
	final View.OnClickListener choose_folder = new View.OnClickListener(){
		public void onClick(View v){
			onFolderChoose();
		}		
	};
	
	private void onFolderChoose() {
		Intent intent = new Intent();
		// The caller reads the chosen folder from the "GetPath" extra.
		intent.putExtra("GetPath", currentDir.toString());
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Tab text is "name\ntotal/free" (see createTab), so the part before the newline is
		// matched against the root names; if two roots share a name, the later check (USB last)
		// wins.
		String[] seperated = ((String) tab.getText()).split("\n");
		if(WifiFileTransferFTPMainActivity.realSdCard != null && WifiFileTransferFTPMainActivity.realSdCard.getName().equals(seperated[0]))
			currentDir = WifiFileTransferFTPMainActivity.realSdCard;
		if(WifiFileTransferFTPMainActivity.virtualSdCard != null && WifiFileTransferFTPMainActivity.virtualSdCard.getName().equals(seperated[0]))
			currentDir = WifiFileTransferFTPMainActivity.virtualSdCard;
		if(WifiFileTransferFTPMainActivity.USBDrive != null && WifiFileTransferFTPMainActivity.USBDrive.getName().equals(seperated[0]))
			currentDir = WifiFileTransferFTPMainActivity.USBDrive;
		fill(currentDir);
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}	
	
	private void createTab(File storage){
		Tab tab = getSupportActionBar().newTab();
		tab.setText(storage.getName() + "\n" + sizeConvertor(storage.getTotalSpace())+"/"+sizeConvertor(storage.getFreeSpace()));
        tab.setTabListener(this);
        getSupportActionBar().addTab(tab);
	}
	
	/**
	 * Same binary scale as fill, e.g. 3,221,225,472 bytes is 3,145,728 KB, over 1048576, giving
	 * "3.0 GB".
	 */
	private String sizeConvertor(double size){	
		if ( size < 1024 )
    		return Long.toString(Math.round(size)) + " Byte";
		else if ((size/1024) > 1048576)
			return Double.toString(RoundResult((size/(1024*1024*1024)),2)) + " GB";
		else if ((size/1024) > 1024)
			return Double.toString(RoundResult((size/(1024*1024)),2)) + " MB";
		else if(size > 1024)
    		return Double.toString(RoundResult((size/1024),2)) + " KB";
		else return String.valueOf(size);		
	}
	
	/**
	 * Rounds to precise decimal places: 1.23456 with 2 gives round(123.456) = 123, then 123 / 100
	 * = 1.23.
	 */
	public static double RoundResult (double f, int precise){		  
   	 return ( Math.round (f * Math.pow(10, precise)) / Math.pow(10, precise));
   }
	public static double RoundResult (float f, int precise){		  
	   	 return ( Math.round (f * Math.pow(10, precise)) / Math.pow(10, precise));
	   }
}
