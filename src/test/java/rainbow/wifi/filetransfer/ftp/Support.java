/*
 * Helpers shared by the Robolectric tests. reset runs before each test, and each test then calls
 * wifi to set the connection state it needs. idle runs tasks waiting on the main looper, and login
 * connects an FTP client to the server the app started on its static port.
 */
package rainbow.wifi.filetransfer.ftp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Resets the app's statics, which outlive a test, and sets Wi-Fi as a test needs it. */
class Support {
	static void reset() throws IOException {
		// A server left running by an earlier test is stopped so that its port and threads do not
		// carry over.
		if (WifiFileTransferFTPMainActivity.server != null) WifiFileTransferFTPMainActivity.server.stop();
		WifiFileTransferFTPMainActivity.server = null;
		WifiFileTransferFTPMainActivity.wakeLock = null;
		WifiFileTransferFTPMainActivity.realSdCard = null;
		WifiFileTransferFTPMainActivity.virtualSdCard = null;
		WifiFileTransferFTPMainActivity.USBDrive = null;
		WifiFileTransferFTPMainActivity.sharedFolder = "/";
		WifiFileTransferFTPMainActivity.readOnly = false;
		WifiFileTransferFTPMainActivity.stayAwake = true;
		WifiFileTransferFTPMainActivity.anonymous = true;
		WifiFileTransferFTPMainActivity.user = "";
		WifiFileTransferFTPMainActivity.password = "";
		WifiFileTransferFTPMainActivity.idleTimeout = 60;
		FileChooser.defaultTab = null;
		// Each test gets a fresh port, so it never collides with one that an earlier server held.
		WifiFileTransferFTPMainActivity.port = freePort();
		// Wi-Fi starts disconnected, so the toggle shows the connect dialog unless a test sets
		// another state.
		wifi(NetworkInfo.State.DISCONNECTED);
	}

	static int freePort() throws IOException {
		// Port 0 lets the system pick a free port. The socket closes before the number is
		// returned, so the port is free again but not reserved.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void wifi(NetworkInfo.State state) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in to the app's server on this machine; null when the login is refused. */
	static FTPClient login(String user, String password) throws IOException {
		FTPClient ftp = new FTPClient();
		ftp.connect("127.0.0.1", WifiFileTransferFTPMainActivity.port);
		// A refused client is disconnected and null is returned, which is what the tests assert
		// on.
		if (!ftp.login(user, password)) {
			ftp.disconnect();
			return null;
		}
		// Passive mode makes the client open the data connections. Binary type keeps file bytes
		// unchanged.
		ftp.enterLocalPassiveMode();
		ftp.setFileType(FTP.BINARY_FILE_TYPE);
		return ftp;
	}
}
