/*
 * Finds the device's storage roots and writes them to the static fields virtualSdCard, realSdCard
 * and USBDrive of WifiFileTransferFTPMainActivity, which FileChooser turns into tabs. It uses
 * whether primary external storage is removable to decide which field that storage fills, then
 * scans the entries of /mnt by name. Two paths that report the same free space count as the same
 * volume. Fields are only ever assigned here, so a value from an earlier call stays if nothing new
 * matches.
 */
package rainbow.wifi.filetransfer.ftp;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class StorageDetect {
	@SuppressLint("DefaultLocale")
	static void storageDetect(){
		File fmount = new File("/mnt");
		File[] mnt_list = fmount.listFiles();	
		// If /mnt can't be listed, an empty array lets the loops run without matching anything.
		if(mnt_list == null) mnt_list = new File[0];
		// Built-in primary storage becomes the virtual SD card, and /mnt is searched for a
		// separate real card and USB drive.
		if(!Environment.isExternalStorageRemovable()){
			WifiFileTransferFTPMainActivity.virtualSdCard = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
			for(int i = 0; i< mnt_list.length; i++){
				// The try is per entry, so an IOException from getCanonicalPath skips only that
				// entry.
				try{
					if ((mnt_list[i].getName().toLowerCase(Locale.ENGLISH).contains("ext_sd")||
							mnt_list[i].getName().toLowerCase().contains("external")||
							mnt_list[i].getName().toLowerCase(Locale.ENGLISH).contains("extSdCard")||
							mnt_list[i].getName().toLowerCase().contains("external_sd")||
							mnt_list[i].getName().toLowerCase(Locale.ENGLISH).contains("sdcard"))
							&& !new File(mnt_list[i].getCanonicalPath()).equals(WifiFileTransferFTPMainActivity.virtualSdCard)
							&& ((mnt_list[i].getTotalSpace() > 0) || (mnt_list[i].getFreeSpace() > 0))){
						// A different free-space figure marks a separate volume; an equal one with
						// a primary canonical path ending in "0" means the /mnt entry is the same
						// storage, and its path is used instead.
						if(mnt_list[i].getFreeSpace() != WifiFileTransferFTPMainActivity.virtualSdCard.getFreeSpace())
							WifiFileTransferFTPMainActivity.realSdCard = new File(mnt_list[i].getCanonicalPath());
						else if(new File(WifiFileTransferFTPMainActivity.virtualSdCard.getCanonicalPath()).getName().equals("0"))
							WifiFileTransferFTPMainActivity.virtualSdCard = new File(mnt_list[i].getCanonicalPath());
					}
					if (mnt_list[i].getName().toLowerCase(Locale.ENGLISH).contains("usb")||
							mnt_list[i].getName().toLowerCase().contains("udisk")){
						// Entries with no total or free space are skipped.
						if((mnt_list[i].getTotalSpace() <= 0) && (mnt_list[i].getFreeSpace() <=0))continue;
						WifiFileTransferFTPMainActivity.USBDrive = new File(mnt_list[i].getCanonicalPath());
					}			
				}catch (Exception e) {
					e.printStackTrace();
				} 
			}
			return;
		}
		else{
			// Removable primary storage is the real SD card; here one try covers the whole loop,
			// so an exception ends the scan early.
			try{
				WifiFileTransferFTPMainActivity.realSdCard = new File(Environment.getExternalStorageDirectory().getCanonicalPath());
				for(int i = 0; i< mnt_list.length; i++){
					if (mnt_list[i].getName().toLowerCase(Locale.ENGLISH).contains("sdcard") && mnt_list[i].getFreeSpace() != WifiFileTransferFTPMainActivity.realSdCard.getFreeSpace()){
						WifiFileTransferFTPMainActivity.virtualSdCard = new File(mnt_list[i].getCanonicalPath());
					}
					else if (mnt_list[i].getName().toLowerCase(Locale.ENGLISH).contains("usb")||
							mnt_list[i].getName().toLowerCase().contains("udisk")){
						if((mnt_list[i].getTotalSpace() <= 0) && (mnt_list[i].getFreeSpace() <=0))continue;
						WifiFileTransferFTPMainActivity.USBDrive = new File(mnt_list[i].getCanonicalPath());
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
