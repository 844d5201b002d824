/*
 * Runs a one-shot sync between the local account database file and a copy in a OneDrive folder,
 * showing each step on a progress bar. The constructor works out the local path and a dot-prefixed
 * temp path in the same directory, reads saved preferences, wires the buttons and starts
 * DoSyncTask. The task downloads the remote copy and compares modification times. It then either
 * adopts the remote file, stops when both match, or uploads the local file under a temp name,
 * verifies it by MD5 and renames it. The last step shown on the bar also tells onPostExecute which
 * error message to show, and a volatile cancel flag is checked after each network call.
 */
package tw.alrodor.woofdog.easycashaccount.dialogs.old;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import tw.alrodor.woofdog.easycashaccount.activities.LoginMsActivity;
import tw.alrodor.woofdog.easycashaccount.activities.old.MainActivity;
import tw.alrodor.woofdog.easycashaccount.db.DbTableBase;
import tw.alrodor.woofdog.easycashaccount.db.DbTableSQLite;
import tw.alrodor.woofdog.easycashaccount.network.microsoft.NetMsOneDrive;

public class SyncMsDialog extends Dialog {
	/**
	 * Outcome of comparing local and remote last-modified values, seen from the remote side.
	 */
	private enum CMP_RESULT {
		CMP_EQUAL,
		CMP_REMOTE_IS_OLDER,
		CMP_REMOTE_IS_NEWER
	};
	/**
	 * Step markers published as progress, in the order the task reaches them; PROGRESS_DONE is
	 * also the bar maximum, so 7 of 7 means finished.
	 */
	private final int
		PROGRESS_CD = 0,	// change dir
		PROGRESS_GET = 1,	// check if remote file exists and get newer file
		PROGRESS_RM = 2,	// remove remote file
		PROGRESS_RMTMP = 3,	// remove remote temp file
		PROGRESS_PUT = 4,	// upload to remote
		PROGRESS_CHECK = 5,	// check if uploaded same file
		PROGRESS_RENAME = 6,// rename to db file name
		PROGRESS_DONE = 7;	// upload done

	private MainActivity activity;
	private DbTableBase dbTable;
	private ProgressBar progressBar;
	private SharedPreferences pref;
	/**
	 * Enabled only after the task ends; refreshes the main activity so an adopted remote database
	 * is shown.
	 */
	private View.OnClickListener okListener = new View.OnClickListener() {
		public void onClick(View view) {
			activity.updateAll();
			dismiss();
		}
	};
	/**
	 * Only raises the flag; the task stops after its current network call returns, and that path
	 * reports OK.
	 */
	private View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View view) {
			((TextView) (findViewById(R.id.dSyncText))).setText(R.string.dSyncCancel);
			inCancelling = true;
		}
	};
	/**
	 * Keeps the login URI so onPostExecute can open the login screen when the result is ERR_LOGIN.
	 */
	private NetMsOneDrive.INeedLoginListener needLoginListener = new NetMsOneDrive.INeedLoginListener() {
		@Override
		public void onNeedLogin(String uri) {
			loginUri = uri;
		}
	};
	/**
	 * Saves the refresh token Base64-encoded only while "syncMsRem" is true, which is the default;
	 * onPreExecute decodes it on the next run.
	 */
	private NetMsOneDrive.ITokenGetListener tokenGetListener = new NetMsOneDrive.ITokenGetListener() {
		@Override
		public void onTokenGet(String refreshToken) {
			if (pref.getBoolean("syncMsRem", true) == true)
				pref.edit().putString("syncMsRefresh", Base64.encodeBase64String(refreshToken.getBytes())).commit();
		}
	};
	private String authCode = "";
	/**
	 * Written on the UI thread and read on the background thread, hence volatile.
	 */
	private volatile boolean inCancelling = false;
	private String localFilePath = null, remoteFilePath = null, loginUri = null;

	/////////////////////////////////////////////////////////////////////////

	private class DoSyncTask extends AsyncTask<Void, Integer, NetMsOneDrive.RESULT> {
		/**
		 * Remote folder name, read from preferences on the UI thread before the work starts.
		 */
		private String dir;
		private FileInputStream localFile = null;
		private FileOutputStream remoteFile = null;
		private String refreshToken = "";

		@Override
		protected void onPreExecute() {
			progressBar.setProgress(0);
			progressBar.setMax(PROGRESS_DONE);
			// An empty stored value stays empty rather than being decoded.
			refreshToken = pref.getString("syncMsRefresh", "");
			if (refreshToken.length() > 0)
				refreshToken = new String(Base64.decodeBase64(refreshToken));
			dir = pref.getString("syncMsFileDir", "");
		}

		@Override
		protected NetMsOneDrive.RESULT doInBackground(Void... param) {
			String dbFileName = dbTable.getFileName();
			NetMsOneDrive drive = new NetMsOneDrive();
			drive.setAuthCode(authCode);
			NetMsOneDrive.setRefreshToken(refreshToken);
			drive.addNeedLoginListener(needLoginListener);
			drive.addTokenGetListener(tokenGetListener);
			publishProgress(PROGRESS_CD);
			// Each network step is followed by the same check: a cancel wins over any result and
			// is reported as OK.
			NetMsOneDrive.RESULT returnCode = drive.changeDir(dir);
			if (inCancelling)
				return syncDone(NetMsOneDrive.RESULT.OK);
			else if (returnCode != NetMsOneDrive.RESULT.OK)
				return syncDone(returnCode);

			publishProgress(PROGRESS_GET);
			try {
				// The remote copy is downloaded into the temp path next to the local file.
				remoteFile = new FileOutputStream(remoteFilePath);
			} catch (IOException e) {
				return syncDone(NetMsOneDrive.RESULT.ERR_REJECT);
			}
			returnCode = drive.downloadFile(remoteFile, dbFileName);
			if (inCancelling)
				return syncDone(NetMsOneDrive.RESULT.OK);

			if (returnCode == NetMsOneDrive.RESULT.OK) {
				// remote exists
				switch (compare('.' + dbFileName)) {
					case CMP_REMOTE_IS_NEWER:
							// replace local with the newer file
						File oldDbFile = new File(localFilePath),
							newDbFile = new File(remoteFilePath);
						// Detaches the open table from the file before deleting it, then
						// reattaches under the same name so it reads the moved-in remote contents.
						dbTable.setFileName("");
						oldDbFile.delete();
						newDbFile.renameTo(oldDbFile);
						dbTable.setFileName(dbFileName);
						publishProgress(PROGRESS_DONE);
						return syncDone(NetMsOneDrive.RESULT.OK);
					case CMP_REMOTE_IS_OLDER:
							// continue uploading local file to server
						break;
					default:
							// equal, don't need sync
						publishProgress(PROGRESS_DONE);
						return syncDone(NetMsOneDrive.RESULT.OK);
				}
			} else {
				// The remote does not exist, we have to upload the
				// local file to the server. On the other hand, if
				// any network connection trouble occurs, terminate
				// this synchronization.
				if (returnCode == NetMsOneDrive.RESULT.ERR_NETWORK)
					return syncDone(returnCode);
			}
			// must upload to server
			do {
				// A failed removal, for example of a file that is not there, is tolerated; only a
				// network error stops the sync.
				publishProgress(PROGRESS_RM);
				returnCode = drive.removeFile(dbFileName);
				if (inCancelling)
					return syncDone(NetMsOneDrive.RESULT.OK);
				else if (returnCode == NetMsOneDrive.RESULT.ERR_NETWORK)
					return syncDone(returnCode);

				publishProgress(PROGRESS_RMTMP);
				returnCode = drive.removeFile('.' + dbFileName);
				if (inCancelling)
					return syncDone(NetMsOneDrive.RESULT.OK);
				else if (returnCode == NetMsOneDrive.RESULT.ERR_NETWORK)
					return syncDone(returnCode);

				publishProgress(PROGRESS_PUT);
				try {
					localFile = new FileInputStream(localFilePath);
				} catch (IOException e) {
					return syncDone(NetMsOneDrive.RESULT.ERR_REJECT);
				}
				// The upload goes to the temp name so the real remote file is only replaced by the
				// rename after verification.
				returnCode = drive.uploadFile(localFile, '.' + dbFileName);
				if (inCancelling)
					return syncDone(NetMsOneDrive.RESULT.OK);
				else if (returnCode != NetMsOneDrive.RESULT.OK)
					return syncDone(returnCode);

				publishProgress(PROGRESS_CHECK);
				try {
					// The first download leaves its stream open when no remote copy was found.
					remoteFile.close();
					remoteFile = new FileOutputStream(remoteFilePath);
				} catch (IOException e) {
					return syncDone(NetMsOneDrive.RESULT.ERR_REJECT);
				}
				returnCode = drive.downloadFile(remoteFile, '.' + dbFileName);
				if (inCancelling)
					return syncDone(NetMsOneDrive.RESULT.OK);
				else if (returnCode != NetMsOneDrive.RESULT.OK)
					return syncDone(returnCode);

				// ret is true when the digests differ and the upload must be repeated; noEx turns
				// false on any read or digest error.
				boolean ret = false, noEx = true;
				FileInputStream local = null, remote =  null;
				try {
					local = new FileInputStream(localFilePath);
					remote = new FileInputStream(remoteFilePath);
					byte[] buffer = new byte[8192];
					MessageDigest localMD5 = MessageDigest.getInstance("MD5");
					int count;
				    // read returns -1 at end of file, so the loop hashes the whole file in
				    // 8192-byte chunks.
				    while ((count = local.read(buffer)) > 0)
				        localMD5.update(buffer, 0, count);
					MessageDigest remoteMD5 = MessageDigest.getInstance("MD5");
				    while ((count = remote.read(buffer)) > 0)
				        remoteMD5.update(buffer, 0, count);
				    if (Arrays.equals(localMD5.digest(), remoteMD5.digest()) == false) {
				    	// upload error, we have to upload it again.
				    	ret = true;
				    }
				} catch (NoSuchAlgorithmException e) {
					noEx = false;
				} catch(IOException e)  {
					noEx = false;
				} finally {
					if (local != null)
						try { local.close(); } catch (IOException e) { }
					if (remote != null)
						try { remote.close(); } catch (IOException e) { }
					(new File(remoteFilePath)).delete();
				}
				if (noEx == false)
					return syncDone(NetMsOneDrive.RESULT.ERR_REJECT);
				// Matching digests leave the loop; otherwise remove, upload and verify run again
				// with no retry limit.
				if (ret == false)
					break;
			} while(true);

			publishProgress(PROGRESS_RENAME);
			// Cancelling is not checked here, so once verification passes the rename always runs.
			returnCode = drive.renameFile('.' + dbFileName, dbFileName);
			if (returnCode != NetMsOneDrive.RESULT.OK)
				return syncDone(returnCode);
			publishProgress(PROGRESS_DONE);
			return syncDone(NetMsOneDrive.RESULT.OK);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			progressBar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(NetMsOneDrive.RESULT result) {
			// Streams may still be open after an early return, and the temp download is removed so
			// it does not linger beside the database.
			if (localFile != null)
				try { localFile.close(); } catch (Exception ignored) { }
			if (remoteFile != null) {
				try { remoteFile.close(); } catch (Exception ignored) { }
				(new File(remoteFilePath)).delete();
			}

			TextView textView = (TextView) findViewById(R.id.dSyncText);
			// Progress updates are delivered before this method runs, so the bar holds the last
			// step reached. For example, a failed upload leaves it at PROGRESS_PUT (4), which
			// selects dSyncErrPut.
			int errorProgress = progressBar.getProgress();
			if (result == NetMsOneDrive.RESULT.ERR_NETWORK)
				textView.setText(R.string.dSyncErrConn);
			else if (result == NetMsOneDrive.RESULT.ERR_LOGIN) {
				// With a login URI the dialog hands off to the login screen and closes, skipping
				// the button updates below.
				if (loginUri != null) {
					Intent it = new Intent();
					it.setClass(activity, LoginMsActivity.class);
					it.putExtra("uri", loginUri);
					activity.startActivityForResult(it, 0);
					dismiss();
					return;
				} else
					textView.setText(R.string.dSyncErrLogin);
			} else if (result != NetMsOneDrive.RESULT.OK) {
				switch (errorProgress) {
					case PROGRESS_CD:
						textView.setText(R.string.dSyncErrDir);
						break;
					case PROGRESS_GET:
						textView.setText(R.string.dSyncErrGet);
						break;
					case PROGRESS_PUT:
						textView.setText(R.string.dSyncErrPut);
						break;
					case PROGRESS_CHECK:
						textView.setText(R.string.dSyncErrGet);
						break;
					case PROGRESS_RENAME:
						textView.setText(R.string.dSyncErrRen);
						break;
					default:
						textView.setText(R.string.dSyncErrError);
						break;
				}
			} else {
				// A cancelled run also returns OK but stops before PROGRESS_DONE, so the cancel
				// text set by the button remains.
				if (errorProgress == PROGRESS_DONE)
					textView.setText(R.string.dSyncDone);
			}
						
			Button button = (Button) findViewById(R.id.syncOkButton);
			button.setEnabled(true);
			button = (Button) findViewById(R.id.syncCancelButton);
			button.setEnabled(false);
		}

		/**
		 * Only equality and order matter: local 100 against remote 200 gives CMP_REMOTE_IS_NEWER,
		 * and 300 against 200 gives CMP_REMOTE_IS_OLDER.
		 */
		private CMP_RESULT compare(String remoteFileName) {
			DbTableSQLite remoteTable = new DbTableSQLite();
			remoteTable.setFileName(remoteFileName);
			long localLastModifiedData = dbTable.getLastModified(),
						remoteLastModifiedData = remoteTable.getLastModified();
			remoteTable.setFileName("");	// release the resource of sqlite

			CMP_RESULT returnCode;
			if (localLastModifiedData == remoteLastModifiedData)
				returnCode = CMP_RESULT.CMP_EQUAL;
			else if (localLastModifiedData < remoteLastModifiedData)
				returnCode = CMP_RESULT.CMP_REMOTE_IS_NEWER;
			else
				returnCode = CMP_RESULT.CMP_REMOTE_IS_OLDER;
			return returnCode;
		}

		/**
		 * Every exit from doInBackground passes through here so the task's streams are closed
		 * before the result goes to onPostExecute.
		 */
		private NetMsOneDrive.RESULT syncDone(NetMsOneDrive.RESULT result) {
			if (localFile != null)
				try { localFile.close(); } catch (Exception ignored) { }
			if (remoteFile != null)
				try { remoteFile.close(); } catch (Exception ignored) { }
			return result;
		}
	}

	/////////////////////////////////////////////////////////////////////////

	public SyncMsDialog(Context context, DbTableBase db, String _authCode) {
		super(context);
		setContentView(R.layout.sync_dialog);
		setCancelable(false);
		setTitle(R.string.dDbSyncTitle);
		// The context must be a MainActivity; it is used both to refresh the main view and to
		// start the login activity.
		activity = (MainActivity) context;
		dbTable = db;
		localFilePath = DbTableBase.getDatabaseDir() + dbTable.getFileName();
		// The temp path is the local path with a dot before the file name, e.g. a file "a.db"
		// gives ".a.db" in the same directory.
		remoteFilePath = DbTableBase.getDatabaseDir() + '.' + dbTable.getFileName();
		pref = context.getSharedPreferences("easycashaccount", Context.MODE_PRIVATE);
		// A null code becomes empty so the drive always receives a string.
		authCode = _authCode != null ? _authCode : "";
		setupViewComponent();
		// Views must be set up first, because onPreExecute uses progressBar.
		new DoSyncTask().execute();
	}

	private void setupViewComponent() {
		Button button = (Button) findViewById(R.id.syncOkButton);
		button.setOnClickListener(okListener);
		// OK stays disabled until the task finishes, and the dialog cannot be cancelled, so it
		// only closes through OK or the login hand-off.
		button.setEnabled(false);

		button = (Button) findViewById(R.id.syncCancelButton);
		button.setOnClickListener(cancelListener);

		progressBar = (ProgressBar) findViewById(R.id.syncProgressBar);
	}
}
