/*
 * Wraps the OneDrive REST API for one working folder: checking a folder, then downloading,
 * uploading, deleting and renaming files in it, with OAuth 2 token handling. Each public file
 * operation first calls refreshAccessToken. That method reuses a cached access token, or trades a
 * refresh token or auth code at the token endpoint through oAuth2RequestPost. With neither, it
 * hands a login URL to the need-login listeners and returns ERR_LOGIN. Tokens, the auth code and
 * the expiry are static and shared by all instances, while the folder path and the listeners
 * belong to each instance. Until changeDir succeeds, file paths resolve from the drive root.
 */
package tw.alrodor.woofdog.easycashaccount.network.microsoft;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.net.util.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class NetMsOneDrive {
	/**
	 * Called from oAuth2RequestPost with each refresh token the token endpoint returns, so the
	 * caller can store it and later pass it back through setRefreshToken.
	 */
	public static interface ITokenGetListener {
		public abstract void onTokenGet(String refreshToken);
	}
	
	/**
	 * Called only when there is no valid access token, refresh token or auth code; the argument is
	 * the full authorize URL whose resulting code belongs in setAuthCode.
	 */
	public static interface INeedLoginListener {
		public abstract void onNeedLogin(String loginURL);
	}
	
	// one drive communication
	public enum RESULT {
		OK,
		/**
		 * Returned when an IOException is thrown during a request, and by oAuth2RequestPost and
		 * renameFile when a response body cannot be parsed.
		 */
		ERR_NETWORK,
		/**
		 * Returned for any unexpected HTTP status and for names that fail to URL-encode; a
		 * rejected refresh token is retried once inside refreshAccessToken instead.
		 */
		ERR_REJECT,
		/**
		 * Returned when no token or auth code is available, after the need-login listeners (if
		 * any) were given the login URL.
		 */
		ERR_LOGIN,
	};
	
    /**
     * The four values below are stored Base64 encoded and decoded with Base64.decodeBase64 each
     * time a token request or login URL is built.
     */
    private static final String CLIENT_ID    = "MDAwMDAwMDA0QzEwQTQ4Qg==";
    private static final String CLIENT_SECRET= "SG41YUOsv2hwq57dDECWsDHJASLZVIJdOG57kHRuUgR=";
    private static final String REDIRECT_URI = "aHR0cHM6Ly9sb2dpbi5saXZlLmNvbS9vYXV0aDIwX2Rlc2t0b3Auc3Jm";
    private static final String SCOPE        = "d2wub2ZmbGluZV9hY2Nlc3MlMjBvbmVkcml2ZS5yZWFkd3JpdGU=";

    /**
     * Static, so a code or token set through one instance serves every instance.
     */
    private static String authCode     = "";
    private static String accessToken  = "";
    private static String refreshToken = "";
    /**
     * Expiry time in epoch seconds; the starting 0 makes the first refreshAccessToken treat the
     * cached access token as expired.
     */
    private static long   expired = 0;

    /**
     * URL-encoded folder path relative to the drive root, without leading or trailing slash; empty
     * means the root.
     */
    private String dbDirPath = "";

    private List<INeedLoginListener> needLoginListeners = new LinkedList<INeedLoginListener>();
    private List<ITokenGetListener>  tokenGetListeners  = new LinkedList<ITokenGetListener>();

    public void addNeedLoginListener(INeedLoginListener listener) {
		needLoginListeners.add(listener);
	}

	public void removeNeedLoginListener(INeedLoginListener listener) {
		needLoginListeners.remove(listener);
	}

	public void addTokenGetListener(ITokenGetListener listener) {
		tokenGetListeners.add(listener);
	}

	public void removeTokenGetListener(ITokenGetListener listener) {
		tokenGetListeners.remove(listener);
	}

	/**
	 * Rebuilds dbDirPath from dirPath and checks it with a GET; only a 200 answer gives OK.
	 */
	public RESULT changeDir(String dirPath) {
    	RESULT result = refreshAccessToken();
    	if (result == RESULT.OK) {
    		dbDirPath = "";
    		// split drops trailing empty segments, and empty leading segments add nothing. For
    		// example, "/a b/c" gives dbDirPath "a%20b/c", and "" gives the root with no request.
    		String[] dirList = dirPath.split("/");
    		for (String dirName : dirList) {
        		if (dbDirPath.length() > 0) {
        			dbDirPath += '/';
        		}
        		try {
    				// URLEncoder produces form encoding, where a space becomes '+', but a URL path
    				// needs "%20", so "my file" becomes "my%20file".
    				dbDirPath += URLEncoder.encode(dirName, "UTF-8").replace("+", "%20");
    			} catch (Exception ex) {
    				return RESULT.ERR_REJECT;
    			}
        	}

    		if (dbDirPath.length() > 0) {
    			String requestPath = "https://api.onedrive.com/v1.0/drive/root:/" + dbDirPath;
                HttpGet getRequest = new HttpGet(requestPath);
                getRequest.setHeader("Authorization", "Bearer " + accessToken);
                
                int statusCode = 0;
                try {
                	HttpClient client = new DefaultHttpClient();

                	HttpResponse response = client.execute(getRequest);
        			StatusLine status = response.getStatusLine();
        			statusCode = status.getStatusCode();
    			} catch (IOException ex) {
                    return RESULT.ERR_NETWORK;
    			}
    			if(statusCode == HttpStatus.SC_OK) {
                    result = RESULT.OK;
    			}
    			else {
    				return RESULT.ERR_REJECT;
    			}
    		}
    	}
    	return result;
    }

    /**
     * The caller's stream receives the body and is closed by this method after a full copy or an
     * IOException.
     */
    public RESULT downloadFile(FileOutputStream outStream, String dbFilePath) {
    	RESULT result = refreshAccessToken();
    	if (result == RESULT.OK) {
    		String requestPath = "https://api.onedrive.com/v1.0/drive/root:/";
    		if (dbDirPath.length() > 0) {
    			requestPath += dbDirPath + '/';
    		}
    		try {
				// The ":/content" suffix addresses the file's bytes rather than its metadata, e.g.
				// "data.db" in folder "a%20b" gives ".../root:/a%20b/data.db:/content".
				requestPath += URLEncoder.encode(dbFilePath, "UTF-8").replace("+", "%20") + ":/content";
			} catch (Exception ex) {
				return RESULT.ERR_REJECT;
			}
    		
            HttpGet getRequest = new HttpGet(requestPath);
            getRequest.setHeader("Authorization", "Bearer " + accessToken);
            
            try {
            	HttpClient client = new DefaultHttpClient();

            	HttpResponse response = client.execute(getRequest);
    			StatusLine status = response.getStatusLine();
    			if(status.getStatusCode() == HttpStatus.SC_OK) {
        			InputStream inStream = response.getEntity().getContent();

        			byte[] buffer = new byte[4096];
        			int nRead = 0;
        			// read returns -1 at end of stream, which ends the loop; each chunk is at most
        			// the 4096-byte buffer.
        			while((nRead = inStream.read(buffer)) > 0) {
        				outStream.write(buffer, 0, nRead);
        			}
        			outStream.close();
        			
                    result = RESULT.OK;
    			}
    			else {
    				return RESULT.ERR_REJECT;
    			}
    		} catch (IOException ex) {
    			try {
    				outStream.close();
    			} catch (Exception ex2) { }
                return RESULT.ERR_NETWORK;
    		}
    	}
    	return result;
    }
    
    public RESULT removeFile(String targetFilePath) {
    	RESULT result = refreshAccessToken();
    	if (result == RESULT.OK) {
    		String requestPath = "https://api.onedrive.com/v1.0/drive/root:/";
    		if (dbDirPath.length() > 0) {
    			requestPath += dbDirPath + '/';
    		}
    		try {
				requestPath += URLEncoder.encode(targetFilePath, "UTF-8").replace("+", "%20");
			} catch (Exception ex) {
				return RESULT.ERR_REJECT;
			}
    		
            HttpDelete call = new HttpDelete(requestPath);
            call.setHeader("Authorization", "Bearer " + accessToken);
            
            try {
            	HttpClient client = new DefaultHttpClient();

            	HttpResponse response = client.execute(call);
    			StatusLine status = response.getStatusLine();
    			// A successful delete may answer either 200 or 204 with no body, so both count as
    			// OK.
    			if(status.getStatusCode() == HttpStatus.SC_OK || status.getStatusCode() == HttpStatus.SC_NO_CONTENT) {
                    result = RESULT.OK;
    			}
    			else {
    				return RESULT.ERR_REJECT;
    			}
    		} catch (IOException ex) {
                return RESULT.ERR_NETWORK;
    		}
    	}
    	return result;
    }

    /**
     * Renames in two requests: a GET by path reads the item id, then a PATCH on that id sets the
     * new name and keeps the current folder as parent.
     */
    public RESULT renameFile(String srcFilePath, String dstFilePath) {
    	RESULT result = refreshAccessToken();
    	if (result == RESULT.OK) {
    		String getURI = "https://api.onedrive.com/v1.0/drive/root:/";
    		if (dbDirPath.length() > 0) {
    			getURI += dbDirPath + '/';
    		}
    		try {
				getURI += URLEncoder.encode(srcFilePath, "UTF-8").replace("+", "%20");
			} catch (Exception ex) {
				return RESULT.ERR_REJECT;
			}
    		
            HttpGet getCall = new HttpGet(getURI);
            getCall.setHeader("Authorization", "Bearer " + accessToken);
            
            String fileId = null;
            try {
            	HttpClient client = new DefaultHttpClient();

            	HttpResponse response = client.execute(getCall);
    			StatusLine status = response.getStatusLine();
    			if(status.getStatusCode() == HttpStatus.SC_OK) {
    				String json = EntityUtils.toString(response.getEntity());
    				JSONObject obj = new JSONObject(json);
    				fileId = obj.getString("id");
    				if (fileId.length() <= 0) {
    	    			return RESULT.ERR_REJECT;
    	    		}
    			}
    			else {
    				return RESULT.ERR_REJECT;
    			}
    		} catch (Exception ex) {
                return RESULT.ERR_NETWORK;
    		}
    		
    		String json;
    		String dstName = dstFilePath;
    		dstName = dstName.replace("\"", "\\\"");
    		// The JSON parent path needs plain text, so the encoded folder is decoded back. Quotes
    		// are escaped so the hand-built JSON stays well formed. For example, "a%20b/c" becomes
    		// "/drive/root:/a b/c".
    		String dstPath = URLDecoder.decode(dbDirPath);
    		dstPath = dstPath.replace("\"", "\\\"");
    		// For dstFilePath "b.db" and dbDirPath "a%20b" this gives
    		// {"name":"b.db","parentReference":{"path":"/drive/root:/a b"}}.
    		json = "{\"name\":\"" + dstName + "\",\"parentReference\":{\"path\":\"/drive/root:/" + dstPath + "\"}}"; 
    		
    		String patchURI = "https://api.onedrive.com/v1.0/drive/items/" + fileId;
            HttpPatch patchCall = new HttpPatch(patchURI);
            patchCall.setHeader("Authorization", "Bearer " + accessToken);
            
            try {
            	StringEntity body = new StringEntity(json, "UTF-8");
            	body.setContentType("application/json");
            	patchCall.setEntity(body);
            	
            	HttpClient client = new DefaultHttpClient();

            	HttpResponse response = client.execute(patchCall);
    			StatusLine status = response.getStatusLine();
    			// Only 200 counts as success for the PATCH, unlike the delete and upload checks.
    			if(status.getStatusCode() == HttpStatus.SC_OK) {
                    result = RESULT.OK;
    			}
    			else {
    				return RESULT.ERR_REJECT;
    			}
    		} catch (IOException ex) {
                return RESULT.ERR_NETWORK;
    		}
    	}
    	return result;
    }

    /**
     * Uploads by PUT to the ":/content" path, which creates the file or replaces an existing one;
     * the stream is closed after the request or on an IOException.
     */
    public RESULT uploadFile(FileInputStream inStream, String dbFilePath) {
    	RESULT result = refreshAccessToken();
    	if (result == RESULT.OK) {
    		String requestPath = "https://api.onedrive.com/v1.0/drive/root:/";
    		if (dbDirPath.length() > 0) {
    			requestPath += dbDirPath + '/';
    		}
    		try {
				requestPath += URLEncoder.encode(dbFilePath, "UTF-8").replace("+", "%20") + ":/content";
			} catch (Exception ex) {
				return RESULT.ERR_REJECT;
			}

			HttpPut call = new HttpPut(requestPath);
            call.setHeader("Authorization", "Bearer " + accessToken);
            
            try {
            	// The content length is taken from available(), which for a FileInputStream is the
            	// number of bytes left to read, so an already partly read stream sends only its
            	// remainder.
            	InputStreamEntity body = new InputStreamEntity(inStream, inStream.available());
            	call.setEntity(body);
            	
            	HttpClient client = new DefaultHttpClient();

            	HttpResponse response = client.execute(call);
            	
            	inStream.close();
            	
    			StatusLine status = response.getStatusLine();
    			int statusCode = status.getStatusCode();
    			// 201 is returned when the file was newly created and 200 when an existing file
    			// was replaced.
    			if(statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED) {
                    result = RESULT.OK;
    			}
    			else {
    				return RESULT.ERR_REJECT;
    			}
    		} catch (IOException ex) {
    			try {
    				inStream.close();
    			} catch (Exception ex2) { }
                return RESULT.ERR_NETWORK;
    		}
    	}
    	return result;
    }

    /**
     * Writes the shared static code, so it affects every instance; it is used only when no refresh
     * token is set.
     */
    public void setAuthCode(String code) {
    	authCode = code;
    }
    
    public static String getRefreshToken() {
    	return refreshToken;
    }
	
    /**
     * Seeding a refresh token lets refreshAccessToken skip the auth-code and login branches.
     */
    public static void setRefreshToken(String token) {
    	refreshToken = token;
    }
    
    /**
     * Tries sources in a fixed order: a cached unexpired access token, then the refresh token,
     * then the auth code, then the login request.
     */
    private RESULT refreshAccessToken() {
    	long curTime = System.currentTimeMillis() / 1000;
    	// Times are compared in whole seconds, matching the expires_in unit used to set expired.
    	if (curTime >= expired) {
    		accessToken = "";
    	}
    	
    	String data;
    	RESULT result;
    	if (accessToken.length() > 0) {
    		result = RESULT.OK;
    	}
    	else if (refreshToken.length() > 0) {
    		data =
                "client_id=" + new String(Base64.decodeBase64(CLIENT_ID)) +
                "&client_secret=" + new String(Base64.decodeBase64(CLIENT_SECRET)) + 
                "&redirect_uri=" + new String(Base64.decodeBase64(REDIRECT_URI)) +
                "&refresh_token=" + refreshToken +
                "&grant_type=refresh_token";
    		result = oAuth2RequestPost(data);
    		// A refresh token that the service rejects (revoked or expired) is dropped, and the
    		// auth code or a new login is tried instead.
    		if (result == RESULT.ERR_REJECT) {
    			refreshToken = "";
    			// The recursion runs at most once more, since refreshToken is now empty and the
    			// next call goes to the auth-code or login branch.
    			result = refreshAccessToken();
    		}
    	}
    	else if (authCode.length() > 0) {
    		data =
                "code=" + authCode + 
                "&client_id=" + new String(Base64.decodeBase64(CLIENT_ID)) +
                "&client_secret=" + new String(Base64.decodeBase64(CLIENT_SECRET)) + 
                "&redirect_uri=" + new String(Base64.decodeBase64(REDIRECT_URI)) +
                "&grant_type=authorization_code";
    		result = oAuth2RequestPost(data);
    	}
    	else {
			// ERR_LOGIN is returned even when no listener is registered and no URL is built.
			if (needLoginListeners.size() > 0) {
				String requestPath = "https://login.live.com/oauth20_authorize.srf";
				requestPath += "?scope=" + new String(Base64.decodeBase64(SCOPE));
				requestPath += "&redirect_uri=" + new String(Base64.decodeBase64(REDIRECT_URI));
				requestPath += "&response_type=code";
				requestPath += "&client_id=" + new String(Base64.decodeBase64(CLIENT_ID));
				
				for (INeedLoginListener needLoginListener : needLoginListeners) {
					needLoginListener.onNeedLogin(requestPath);
				}
			}
    		
            result = RESULT.ERR_LOGIN;
    	}
    	return result;
    }
    
    /**
     * Posts form data to the token endpoint and stores what the response holds: 200 with a
     * parsable body gives OK, another status gives ERR_REJECT, and an IOException gives
     * ERR_NETWORK.
     */
    private RESULT oAuth2RequestPost(String data) {
    	// Time is taken before the request, so the stored expiry errs early, e.g. curTime 1000 and
    	// expires_in 3600 give expired 4600.
    	long curTime = System.currentTimeMillis() / 1000;
    	
        HttpPost call = new HttpPost("https://login.live.com/oauth20_token.srf");
        call.setHeader("Content-Type", "application/x-www-form-urlencoded");
        
        try {
        	HttpEntity body = new StringEntity(data);
        	call.setEntity(body);
        	
        	HttpClient client = new DefaultHttpClient();

        	HttpResponse response = client.execute(call);
			StatusLine status = response.getStatusLine();
			if(status.getStatusCode() == HttpStatus.SC_OK) {
				JSONObject obj = null;
				try {
					String json = EntityUtils.toString(response.getEntity());
					obj = new JSONObject(json);
				} catch (Exception ex) {
					return RESULT.ERR_NETWORK;
				}
				
				// Each field is read separately, so a missing one leaves the earlier static value
				// unchanged while the call still returns OK.
				try {
					accessToken = obj.getString("access_token");
				} catch (Exception ex) { }
				try {
					refreshToken = obj.getString("refresh_token");
					// Listeners hear only a refresh token that was present in this response, since
					// a missing field throws before the loop.
					for (ITokenGetListener listener : tokenGetListeners) {
						listener.onTokenGet(refreshToken);
					}
				} catch (Exception ex) { }
				try {
					expired = curTime + obj.getLong("expires_in");
				}
				catch (Exception ex) { }
				return RESULT.OK;
			}
    	}
    	catch (IOException ex) {
    		return RESULT.ERR_NETWORK;
    	}
    	return RESULT.ERR_REJECT;
    }
}
