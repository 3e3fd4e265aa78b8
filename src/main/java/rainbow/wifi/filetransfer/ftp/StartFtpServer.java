/*
 * Builds and starts an Apache FtpServer from the static settings in
 * WifiFileTransferFTPMainActivity and returns it. It configures one listener and a single user,
 * either "anonymous" or the configured name and password, whose home is the shared folder. Errors
 * from saving the user or starting the server are only printed, and the server object is returned
 * either way. A partial wake lock is taken only if stay-awake is on and the server is running.
 */
package rainbow.wifi.filetransfer.ftp;

import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class StartFtpServer {
	protected static FtpServer startFtpServer(PowerManager powerManager) { 
		FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory factory = new ListenerFactory();
        ConnectionConfigFactory connectionConfigFactory = new ConnectionConfigFactory();
        if(WifiFileTransferFTPMainActivity.anonymous) connectionConfigFactory.setAnonymousLoginEnabled(true);
        factory.setPort(WifiFileTransferFTPMainActivity.port);
        // The setting is in minutes and the listener takes seconds, so a setting of 5 gives 300.
        factory.setIdleTimeout(WifiFileTransferFTPMainActivity.idleTimeout*60);
        serverFactory.addListener("default", factory.createListener());
		serverFactory.setConnectionConfig(connectionConfigFactory.createConnectionConfig());
        BaseUser user = new BaseUser();
        if(WifiFileTransferFTPMainActivity.anonymous) user.setName("anonymous");
        else{
        	user.setName(WifiFileTransferFTPMainActivity.user);        
        	user.setPassword(WifiFileTransferFTPMainActivity.password);
        }
        user.setHomeDirectory(WifiFileTransferFTPMainActivity.sharedFolder);
        List<Authority> authorities = new ArrayList<Authority>();
        // Without WritePermission the authority list stays empty, so the user gets no write
        // authority.
        if(!WifiFileTransferFTPMainActivity.readOnly)
        	authorities.add(new WritePermission());
        user.setAuthorities(authorities); 
        try {
          serverFactory.getUserManager().save(user);
        } catch (FtpException e) {
          e.printStackTrace();
        }
        FtpServer ftpServer = serverFactory.createServer();
        try {
          ftpServer.start();
        } catch (Exception e){       
         e.printStackTrace(); 
        }    
        // The wake lock is stored in a static field so other code can release it; it is not taken
        // if start failed and left the server stopped.
        if(WifiFileTransferFTPMainActivity.stayAwake && !ftpServer.isStopped()){
    		WifiFileTransferFTPMainActivity.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
    		WifiFileTransferFTPMainActivity.wakeLock.acquire();
    	}
        return ftpServer;
	}

}
