/*
 * Runs a background sync between the local database file and a copy in an FTP directory as soon as
 * the dialog is built, reporting each step on a progress bar. The task logs in, changes directory
 * and downloads the remote file to a dot-prefixed local path, then compares last-modified values:
 * a newer remote copy replaces the local file, and an equal one ends the sync. Otherwise it
 * uploads the local file under a dot-prefixed temporary name, downloads it back and compares MD5
 * digests, repeating until they match, then renames the temporary file to the real name. The
 * cancel button sets a shared volatile flag that the task checks after each FTP call, and the
 * bar's last position tells onPostExecute which step failed.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs.old;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import org.apache.commons.net.util.Base64;

import tw.alrodor.woofdog.easycashaccount.R;
import tw.alrodor.woofdog.easycashaccount.activities.old.MainActivity;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.network.ftp.NetFtp;

public class SyncFtpDialog extends Dialog {
	/**
	 * Each value is both a progress-bar position and a step marker that onPostExecute maps to an
	 * error message, so the numbering must follow the order in which the steps run.
	 */
	private final int PROGRESS_LOGIN = 0;
	private final int PROGRESS_CD = 1;
	private final int PROGRESS_GET = 2;
	private final int PROGRESS_RM = 3;
	private final int PROGRESS_RMTMP = 4;
	private final int PROGRESS_PUT = 5;
	private final int PROGRESS_CHECK = 6;
	private final int PROGRESS_RENAME = 7;
	private final int PROGRESS_DONE = 8;

	private MainActivity activity;
	private DbTableBase dbTable;
	private ProgressBar progressBar;
	
	// result of comparing the remote and the local db
	private enum CMP_RESULT{
		CMP_EQUAL,
		CMP_REMOTE_IS_OLDER,
		CMP_REMOTE_IS_NEWER
	}
	
	/**
	 * Every return from doInBackground goes through syncDone, which disconnects and closes any
	 * open streams before the result reaches onPostExecute on the UI thread.
	 */
	private class DoSyncTask extends AsyncTask<Void, Integer, NetFtp.RESULT> {
		private String host;
		private int port;
		private String user;
		private String password;
		private String dir;
		NetFtp ftp;    // FTP communication class
		/**
		 * Kept as fields so that syncDone and onPostExecute can close whichever streams were
		 * opened last.
		 */
		private FileInputStream localFile = null;
		private FileOutputStream remoteFile = null;

		@Override
		protected void onPreExecute(){
			progressBar.setProgress(0);
			// With the maximum set to PROGRESS_DONE, publishing that value fills the bar.
			progressBar.setMax(PROGRESS_DONE);

			//get ftp login info in shared preference
			SharedPreferences pref = activity.getSharedPreferences("easycashaccount", Context.MODE_PRIVATE);
	        host = pref.getString("syncFtpHostName", "");
	        port = pref.getInt  ("syncFtpPort"    , 21);
	        user = pref.getString("syncFtpUserName", "");
	        password = pref.getString("syncFtpPassword", "");
	        // The stored password is Base64-encoded, and an empty one is left as it is.
	        if (password.length() > 0){
	        	password = new String(Base64.decodeBase64(password));
	        }
	        dir = pref.getString("syncFtpFileDir", "");
		}
		
		@Override
		protected NetFtp.RESULT doInBackground(Void... unused) {
			String dbFileName = dbTable.getFileName();
			ftp = new NetFtp();

			//step 1: login
			publishProgress(PROGRESS_LOGIN);
			NetFtp.RESULT result = ftp.login(host, port, user, password);
			// A cancel takes effect only after the current call returns, and it is reported as OK
			// so that no error text replaces the cancel message.
			if (inCancelling){
				return syncDone(NetFtp.RESULT.OK);
			}
			if (result != NetFtp.RESULT.OK){
				return syncDone(result);
			}

			//step 2: change directory
			publishProgress(PROGRESS_CD);
			result = ftp.changeDir(dir);
			if (inCancelling){
				return syncDone(NetFtp.RESULT.OK);
			}
			if (result != NetFtp.RESULT.OK){
				return syncDone(result);
			}

			//step 3: download remote file to local
			publishProgress(PROGRESS_GET);
			try {
				remoteFile = new FileOutputStream(remoteFilePath);
			} catch (IOException e) {
				return syncDone(NetFtp.RESULT.ERR_REJECT);
			}
			result = ftp.downloadFile(remoteFile, dbFileName);
			if (inCancelling){
				return syncDone(NetFtp.RESULT.OK);
			}else if (result == NetFtp.RESULT.OK){
				// step 3.1: compare local and remote database
				switch(compare("." + dbFileName)){
					case CMP_REMOTE_IS_NEWER:
						// change remote to local file
						File toFile = new File(localFilePath);
						// The table is given an empty file name while its file is deleted and
						// replaced, and the real name is set again after the rename.
						dbTable.setFileName("");
						toFile.delete();	//delete local file
						File fromFile = new File(remoteFilePath);
						fromFile.renameTo(toFile);	// rename remote to local
						dbTable.setFileName(dbFileName);
						publishProgress(PROGRESS_DONE);
						return syncDone(NetFtp.RESULT.OK);
					case CMP_REMOTE_IS_OLDER:
						break;	// wait to upload local file to remote
					default:	// both are equal. don't need to upload and rename local file
						publishProgress(PROGRESS_DONE);
						return syncDone(NetFtp.RESULT.OK);
				}
			}else if (result == NetFtp.RESULT.ERR_NETWORK){
				return syncDone(result);
			}

			boolean isContinue = false;	// continue next loop
			boolean ret = true;	// false when the comparison itself failed
			// Each pass removes the old files, uploads, downloads the upload again and verifies
			// it, and the loop repeats only when the digests differ.
			do{
				isContinue = false;
				// upload local file to remote
				// step 4: delete remote file
				publishProgress(PROGRESS_RM);
				result = ftp.removeFile(dbFileName);
				if (inCancelling){
					return syncDone(NetFtp.RESULT.OK);
				}
				// Results other than ERR_NETWORK are ignored, so the sequence continues even when
				// removal fails.
				if (result == NetFtp.RESULT.ERR_NETWORK){
					return syncDone(result);
				}
	
				// step 5: delete remote temp file
				publishProgress(PROGRESS_RMTMP);
				result = ftp.removeFile("." + dbFileName);
				if (inCancelling){
					return syncDone(NetFtp.RESULT.OK);
				}
				if (result == NetFtp.RESULT.ERR_NETWORK){
					return syncDone(result);
				}
	
				// step 6: upload localfile to remote as tmp
				publishProgress(PROGRESS_PUT);
				try {
					localFile = new FileInputStream(localFilePath);
				} catch (IOException e) {
					return syncDone(NetFtp.RESULT.ERR_REJECT);
				}
				// The upload goes to the dot-prefixed name, so the real remote file is replaced
				// only by the rename once the upload has been verified.
				result = ftp.uploadFile(localFile, "." + dbFileName);
				if (inCancelling){
					return syncDone(NetFtp.RESULT.OK);
				}
				if (result != NetFtp.RESULT.OK){
					return syncDone(result);
				}
	
				// step 7: download remote temp file to local
				publishProgress(PROGRESS_CHECK);
				try {
					remoteFile = new FileOutputStream(remoteFilePath);
				} catch (IOException e) {
					return syncDone(NetFtp.RESULT.ERR_REJECT);
				}
				result = ftp.downloadFile(remoteFile, "." + dbFileName);
				if (inCancelling){
					return syncDone(NetFtp.RESULT.OK);
				}
				if (result != NetFtp.RESULT.OK){
					return syncDone(result);
				}
	
				// step 8: compare remote tmp file and local file
		        FileInputStream local = null, remote = null;
		        ret = true;
		        try {
		            local = new FileInputStream(localFilePath);
		            remote = new FileInputStream(remoteFilePath);
	
		            int len;
		            byte[] buffer = new byte[8192];

		        	MessageDigest localMD5, remoteMD5;
					localMD5 = MessageDigest.getInstance("MD5");
		            // read returns -1 at end of file, which ends each hashing loop.
		            while((len = local.read(buffer)) > 0)
		                localMD5.update(buffer, 0, len);
		            remoteMD5 = MessageDigest.getInstance("MD5");
		            while((len = remote.read(buffer)) > 0)
		                remoteMD5.update(buffer, 0, len);
		            if (!Arrays.equals(localMD5.digest(), remoteMD5.digest())){
		            	isContinue = true;	// uploaded file differs, upload again
		            }
		        } catch(NoSuchAlgorithmException e) {
		            ret = false;			
				} catch (IOException e) {
		            ret = false;			
				} finally {
	                try { if (local != null) local.close(); } catch(IOException e){}
	                try { if (remote != null) remote.close(); } catch(IOException e){}
		        }
	        	// The downloaded copy is deleted after each pass, so the next pass writes it again
	        	// from scratch.
	        	new File(remoteFilePath).delete();
			}while (isContinue);

			// step 9: rename remote tmp file to real name
	        if(!ret){
				return syncDone(NetFtp.RESULT.ERR_REJECT);
			}
			publishProgress(PROGRESS_RENAME);
			// No cancel check follows the rename, so it always completes once it has started.
			result = ftp.renameFile("." + dbFileName, dbFileName);
			if (result != NetFtp.RESULT.OK){
				return syncDone(result);
			}

			publishProgress(PROGRESS_DONE);
			return syncDone(NetFtp.RESULT.OK);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(NetFtp.RESULT result) {
			// Update UI with response from server
			if (localFile != null){
				try {localFile.close();	} catch (Exception e) {}
			}
			if (remoteFile != null){
				try {remoteFile.close();	} catch (Exception e) {}
	        	new File(remoteFilePath).delete();
			}
			
			TextView view = (TextView)findViewById(R.id.dSyncText);
			// The last published step identifies the failure; for example, a failed changeDir
			// leaves the bar at PROGRESS_CD and shows dSyncErrDir.
			int error = progressBar.getProgress();
			// A network error shows the connection message whatever step it happened at.
			if (result == NetFtp.RESULT.ERR_NETWORK){
				view.setText(R.string.dSyncErrConn);
			}else if (result != NetFtp.RESULT.OK){
				switch (error){
					case PROGRESS_LOGIN:
						view.setText(R.string.dSyncErrUserPass);
						break;
					case PROGRESS_CD:
						view.setText(R.string.dSyncErrDir);
						break;
					case PROGRESS_GET:
						view.setText(R.string.dSyncErrGet);
						break;
					case PROGRESS_PUT:
						view.setText(R.string.dSyncErrPut);
						break;
					case PROGRESS_CHECK:
						view.setText(R.string.dSyncErrGet);
						break;
					case PROGRESS_RENAME:
						view.setText(R.string.dSyncErrRen);
						break;
					default:
						view.setText(R.string.dSyncErrError);
				}
			}else{
				// A result of OK below PROGRESS_DONE comes only from a cancel, and the cancel text
				// set by the listener stays on screen.
				if (error == PROGRESS_DONE){
					view.setText(R.string.dSyncDone);
				}
			}

			// After the task ends, OK becomes the only way to close the dialog.
			Button doneBtn = (Button)findViewById(R.id.syncOkButton);
			doneBtn.setEnabled(true);
			Button cancelBtn = (Button)findViewById(R.id.syncCancelButton);
			cancelBtn.setEnabled(false);
		}

        /**
         * Opens the downloaded copy by its dot-prefixed name to read its last-modified value,
         * compares it with the local table's value, then clears the temporary table's file name.
         */
        private CMP_RESULT compare(String remote){
        	DbTableSQLite db = new DbTableSQLite();
        	db.setFileName(remote);
        	long sLocal  = dbTable.getLastModified();
        	long sRemote = db.getLastModified();
        	db.setFileName("");
			return sLocal == sRemote ? CMP_RESULT.CMP_EQUAL :
						(sLocal < sRemote ? CMP_RESULT.CMP_REMOTE_IS_NEWER : CMP_RESULT.CMP_REMOTE_IS_OLDER);
        }

		private NetFtp.RESULT syncDone(NetFtp.RESULT result) {
			ftp.disconnect();
			if (localFile != null){
				try {localFile.close();	} catch (Exception e) {}
			}
			if (remoteFile != null){
				try {remoteFile.close();} catch (Exception e) {}
			}
			return result;
		}
	}

	/**
	 * Volatile because the UI thread writes it and the background task reads it.
	 */
	private volatile boolean inCancelling = false;
	private View.OnClickListener okListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The activity is refreshed before dismissing, so it picks up a database file that the
			// sync may have replaced.
			activity.updateAll();
			dismiss();
		}
	};
	/**
	 * The running FTP call is not interrupted; the flag is read only after that call returns.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View v) { 
			TextView view = (TextView)findViewById(R.id.dSyncText);
			view.setText(R.string.dSyncCancel);
			inCancelling = true;
		}
	};
	private String localFilePath = null;
	private String remoteFilePath = null;

	public SyncFtpDialog(Context context, DbTableBase db) {
		super(context);
		setContentView(R.layout.sync_dialog);
		// The back key cannot close the dialog while the task is running.
		setCancelable(false);	// can't cancel manually
		setTitle(R.string.dDbSyncTitle);

		// The context must be a MainActivity, or this cast throws.
		activity = (MainActivity)context;
		dbTable = db;
		// local database path and the local copy of the remote one
		localFilePath = DbTableBase.getDatabaseDir() + db.getFileName();
		// The downloaded remote copy sits beside the local file under the same name with a leading
		// dot.
		remoteFilePath = DbTableBase.getDatabaseDir() + "." + db.getFileName();
		
		// component setting
		setupViewComponent();
		new DoSyncTask().execute();		
	}
	
	private void setupViewComponent(){
		Button okBtn = (Button)findViewById(R.id.syncOkButton);
		okBtn.setOnClickListener(okListener);
		okBtn.setEnabled(false);
		Button cancelBtn = (Button)findViewById(R.id.syncCancelButton);
		cancelBtn.setOnClickListener(cancelListener);
		
		progressBar = (ProgressBar)findViewById(R.id.syncProgressBar);
	}
}
