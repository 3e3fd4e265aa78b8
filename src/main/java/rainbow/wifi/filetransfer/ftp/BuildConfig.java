package rainbow.wifi.filetransfer.ftp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
