package tw.alrodor.woofdog.easycashaccount.network.ftp;

import java.io.FileInputStream;
import java.io.FileOutputStream;

// SKELETON: to be filled in on commons-net's FTPClient.
public class NetFtp {
	public enum RESULT {
		OK, ERR_NETWORK, ERR_REJECT
	};
	
	public RESULT login(String host, int port, String user, String password) { return RESULT.ERR_NETWORK; }
	public RESULT changeDir(String dir) { return RESULT.ERR_NETWORK; }
	public RESULT downloadFile(FileOutputStream fos, String file) { return RESULT.ERR_NETWORK; }
	public RESULT uploadFile(FileInputStream fis, String file) { return RESULT.ERR_NETWORK; }
	public RESULT removeFile(String file) { return RESULT.ERR_NETWORK; }
	public RESULT renameFile(String from, String to) { return RESULT.ERR_NETWORK; }
	public void disconnect() { }
}
