package tw.alrodor.woofdog.easycashaccount.network.ftp;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class NetFtp {
	
	private FTPClient ftp = new FTPClient();
	
	/**
	 * ERR_NETWORK covers I/O failures, ERR_REJECT a negative reply of the server.
	 */
	public enum RESULT {
		OK,
		ERR_NETWORK,
		ERR_REJECT,
	}
	
	public NetFtp() {
	}
	
	// Connect and log in, then binary transfers in passive mode
	public RESULT login(String host, int port, String user, String password) {
		try {
			ftp.connect(host, port);
			if ( !ftp.login(user, password) )
				return RESULT.ERR_REJECT;
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
		} catch (IOException e) {
			return RESULT.ERR_NETWORK;
		}
		return RESULT.OK;
	}
	
	// Cd to the specific directory, an empty path stays where the login left
	public RESULT changeDir(String dir) {
		if ( dir.length() <= 0 )
			return RESULT.OK;
		try {
			return result(ftp.changeWorkingDirectory(dir));
		} catch (IOException e) {
			return RESULT.ERR_NETWORK;
		}
	}
	
	// The stream is closed here, whatever the result
	public RESULT downloadFile(FileOutputStream fos, String file) {
		try {
			return result(ftp.retrieveFile(file, fos));
		} catch (IOException e) {
			return RESULT.ERR_NETWORK;
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
			}
		}
	}
	
	// The stream is closed here, whatever the result
	public RESULT uploadFile(FileInputStream fis, String file) {
		try {
			return result(ftp.storeFile(file, fis));
		} catch (IOException e) {
			return RESULT.ERR_NETWORK;
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
			}
		}
	}
	
	public RESULT removeFile(String file) {
		try {
			return result(ftp.deleteFile(file));
		} catch (IOException e) {
			return RESULT.ERR_NETWORK;
		}
	}
	
	public RESULT renameFile(String from, String to) {
		try {
			return result(ftp.rename(from, to));
		} catch (IOException e) {
			return RESULT.ERR_NETWORK;
		}
	}
	
	// Also called when the login never connected
	public void disconnect() {
		try {
			ftp.disconnect();
		} catch (IOException e) {
		}
	}
	
	private RESULT result(boolean ok) {
		return ok ? RESULT.OK : RESULT.ERR_REJECT;
	}
}
