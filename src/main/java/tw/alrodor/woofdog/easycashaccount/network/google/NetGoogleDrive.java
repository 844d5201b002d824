/*
 * Keeps files in one folder of a Google Drive account through the Drive v2 REST API and the OAuth2
 * token endpoint. changeDir resolves a slash-separated folder path to an id, and downloadFile,
 * uploadFile, removeFile and renameFile then act on items whose parent is that folder. Each public
 * operation first calls refreshAccessToken. It reuses a cached access token, or gets a new one
 * with a refresh token or an auth code, or gives login listeners an authorization URL and returns
 * ERR_LOGIN. Tokens, expiry and the root folder id are static and shared by every instance, while
 * the selected folder belongs to each instance. Failures are reported as RESULT values rather than
 * exceptions.
 */
package tw.alrodor.woofdog.easycashaccount.network.google;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.net.util.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NetGoogleDrive {
	
	private static final String		API_KEY			=	"QUc8IFD1JOQCUsw2vWYTuNseiUbyDMkCWZdDcBNaPg3rkXCwjfNQ";
	/**
	 * These constants hold Base64 text; every use decodes them with Base64.decodeBase64 and new
	 * String before placing them in a URL or form body.
	 */
	private static final String		CLIENT_ID		=	"MTc3MTcwNDEyODM4LmFwcHMuZ29vZ2xldXNlcmNvbnRlbnQuY29t";
	private static final String		CLIENT_SECRET	=	"LUpMQWlOLVJjUEZ5dXZYRFFISUJXQXdr";
	private static final String		REDIRECT_URI	=	"dXJuOmlldGY6d2c6b2F1dGg6Mi4wOm9vYg==";
	private static final String		SCOPE			=	"aHR0cHM6Ly93d3cuZ29vZ2xlYXBpcy5jb20vYXV0aC9kcml2ZQ==";
	/**
	 * Id of the folder chosen by changeDir. Lookups only match items listing this id among their
	 * parents, and uploadFile creates new files under it, so changeDir must succeed before the
	 * file operations can find anything.
	 */
	private				 String		dbDirId			=	"";
	/**
	 * Absolute expiry of accessToken in seconds since the epoch. Starting at 0 makes the first
	 * check treat the token as expired.
	 */
	private static		 long		expired			=	0;
	/**
	 * Used only when refreshToken is empty. It is not cleared after being exchanged.
	 */
	private static 		 String		authCode		=	"";
	private static 		 String		accessToken		=	"";
	/**
	 * Fetched once from the about endpoint, then reused by every instance for the rest of the
	 * process.
	 */
	private static 		 String		rootDirId		=	"";
	/**
	 * Cleared when the token endpoint rejects it, which sends the next attempt to the auth code or
	 * login path.
	 */
	private static 		 String		refreshToken	=	"";
	private List<INeedLoginListener>	needLoginListeners	=	new LinkedList<NetGoogleDrive.INeedLoginListener>();
	private List<ITokenGetListener> 	tokenGetListeners	=	new LinkedList<NetGoogleDrive.ITokenGetListener>();
	
	/**
	 * Called from oAuth2RequestPost each time a token response carries a refresh_token, so the
	 * caller can store it and later restore it with setRefreshToken.
	 */
	public static interface ITokenGetListener {
		public void onTokenGet(String refreshToken);	
	}
	
	/**
	 * Receives the authorization URL when there is no usable token and no auth code. The code
	 * obtained there is expected back through setAuthCode.
	 */
	public static interface INeedLoginListener {
		public void onNeedLogin(String url);
	}
	
	/**
	 * ERR_NETWORK covers I/O and JSON parsing failures. ERR_REJECT covers a non-success HTTP
	 * status or a name that was not found. ERR_LOGIN means the user must authorize first.
	 */
	public enum RESULT {
		OK,
		ERR_NETWORK,
		ERR_REJECT,
		ERR_LOGIN,
	}
	
	public NetGoogleDrive() {
	}
	
	public void addNeedLoginListener(INeedLoginListener lis) {
		needLoginListeners.add(lis);
	}
	
	public void removeNeedLoginListener(INeedLoginListener lis) {
		needLoginListeners.remove(lis);
	}
	
	public void addTokenGetListener(ITokenGetListener lis) {
		tokenGetListeners.add(lis);
	}
	
	public void removeTokenGetListener(ITokenGetListener lis) {
		tokenGetListeners.remove(lis);
	}
	
	// Cd to the specific directory
	public RESULT changeDir(String dir) {
		// An empty path selects the Drive root. A path such as "a/b" is resolved one component at
		// a time from the root. On any failure dbDirId is left unchanged or set to empty.
		RESULT res = refreshAccessToken();
		if ( res == RESULT.OK ) {
			// The root id is needed as the starting parent of the path walk, so it is fetched
			// first and only once.
			if ( rootDirId.length() <= 0 ) {
				String uri = "https://www.googleapis.com/drive/v2/about";
				HttpGet request = new HttpGet(uri);
				request.setHeader("Authorization", "Bearer " + accessToken);
				try {
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(request);	
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = EntityUtils.toString(response.getEntity());
						JSONObject jObj = new JSONObject(result);
						rootDirId = jObj.getString("rootFolderId");
					} else {
						return RESULT.ERR_REJECT;
					}
				} catch (Exception e) {
					return RESULT.ERR_NETWORK;
				}
				// Runs again now that rootDirId is cached, so the second pass takes the
				// path-resolution branch. The token check also runs a second time.
				res = changeDir(dir);
			} else {
				if ( dir.length() <= 0 ) {
					dbDirId = rootDirId;
					res = RESULT.OK;
				} else {
					// "a/b" becomes {"a","b"}, and one query returns every non-trashed item whose
					// title contains either name. The exact checks below narrow that superset.
					String[] dirs = dir.split("/");
					HttpResponse response = fileRequestGet("?" + queryFilesParam(dirs));
					if ( response != null ) {
						if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
							try {
								JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity()));
			
								String rootDir = rootDirId;
								String lastDirId = "";
								
								// Each component must be a folder with the exact title whose
								// parent is the folder found for the previous component, starting
								// at the root. For root R, "a/b" matches folder A with parent R,
								// then folder B with parent A, and ends with B.
								for (String searchDir : dirs) {
									// Reset for each component so a component with no match leaves
									// it empty and ends the walk.
									lastDirId = "";
									JSONArray items = result.getJSONArray("items");
									for (int i=0; i<items.length(); i++) {
										JSONObject obj = items.getJSONObject(i);
										if ( obj.getString("title").compareTo(searchDir) == 0 ) {
											if ( obj.getString("mimeType").compareTo( "application/vnd.google-apps.folder" ) == 0 ) {
												JSONArray parents = obj.getJSONArray("parents");
												for (int j=0; j<parents.length(); j++) {
													if ( parents.getJSONObject(j).getString("id").compareTo(rootDir) == 0 ) {
														rootDir 	= obj.getString("id");
														lastDirId 	= rootDir;
														break;
													}
												}
												// The first matching folder wins when several share
												// a title and a parent.
												if ( lastDirId.length() > 0 )
													break;
											}
										}
									}
									if ( lastDirId.length() <= 0 )
										break;
								}
								// If any component is missing, no directory is selected and
								// ERR_REJECT is returned.
								if ( lastDirId.length() > 0 ) {
									dbDirId = lastDirId;
								} else {
									dbDirId = "";
								}
																	
								if ( dbDirId.length() <= 0 )
									res = RESULT.ERR_REJECT;
							} catch (Exception e) {
								// A malformed JSON body or an unreadable entity is reported as
								// ERR_NETWORK.
								res = RESULT.ERR_NETWORK;
							}
						} else {
							res = RESULT.ERR_REJECT;
						}
					} else {
						res = RESULT.ERR_NETWORK;
					}
				}
			}
		}
		return res;
	}
	
	// Download file
	public RESULT downloadFile(FileOutputStream fos, String file) {
		// Finds the first item with exactly this title whose parents include dbDirId, then GETs
		// its downloadUrl with the bearer token and copies the body into fos. fos is closed once
		// the download request is attempted, but not when the lookup fails.
		RESULT res = refreshAccessToken();
		if ( res == RESULT.OK ) {
			String[] files = new String[1];
			files[0] = file; 
			HttpResponse response = fileRequestGet("?" + queryFilesParam(files));
			if ( response != null ) {
				if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
					String downloadUrl = "";
					try {
						JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity()));
						JSONArray items = result.getJSONArray("items");
						for (int i=0; i<items.length(); i++) {
							JSONObject obj = items.getJSONObject(i);
							if ( obj.getString("title").compareTo(file) == 0 ) {
								JSONArray parents = obj.getJSONArray("parents");
								for (int j=0; j<parents.length(); j++) {
									if ( parents.getJSONObject(j).getString("id").compareTo(dbDirId) == 0 ) {
										downloadUrl = obj.getString("downloadUrl");
										break;
									}
								}
								if ( downloadUrl.length() > 0 ) {
									break;
								}
							}
						}
					} catch (Exception e) {
						res = RESULT.ERR_NETWORK;
					}


					// Left empty so a parsing failure keeps ERR_NETWORK instead of becoming
					// ERR_REJECT.
					if ( res == RESULT.ERR_NETWORK ) {
					} else if ( downloadUrl.length() == 0 ) {
						res = RESULT.ERR_REJECT;
					} else {
						HttpGet request = new HttpGet(downloadUrl);
						request.setHeader("Authorization", "Bearer " + accessToken);
						DefaultHttpClient client = new DefaultHttpClient();
						try {
							HttpResponse resp = client.execute(request);
							// An error status (an expired token, a file gone) writes nothing.
							if ( resp.getStatusLine().getStatusCode() != HttpStatus.SC_OK ) {
								fos.close();
								return RESULT.ERR_REJECT;
							}
							InputStream is = resp.getEntity().getContent();
							// Copies in 4096-byte chunks until read reports the end of the stream.
							byte[] buff = new byte[4096];
							int len;
							while ((len = is.read(buff)) > 0) {
								fos.write(buff, 0, len);
							}
							fos.close();
						} catch (IOException e1) {
							try {
								fos.close();
							} catch (Exception e2) {}
							res = RESULT.ERR_NETWORK;
						}
						if ( res != RESULT.ERR_NETWORK )
							res = RESULT.OK;
					}
				} else {
					res = RESULT.ERR_REJECT;
				}
			} else {
				res = RESULT.ERR_NETWORK;
			}
		}
		return res;
	}
	
	// Remove file
	public RESULT removeFile(String file) {
		// Looks the item up by exact title and parent in the same way as downloadFile, then
		// deletes it by id. Both 204 and 200 count as success.
		RESULT ret = refreshAccessToken();
		if (ret == RESULT.OK) {
			String[] files = new String[1];
			files[0] = file;
			HttpResponse response = fileRequestGet("?" + queryFilesParam(files));
			if ( response!= null ) {
				if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
					try {
						String fileId = "";
						JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity()));
						JSONArray items = result.getJSONArray("items");
						for (int i=0; i<items.length(); i++) {
							JSONObject obj = items.getJSONObject(i);
							if ( obj.getString("title").compareTo(file) == 0 ) {
								JSONArray parents = obj.getJSONArray("parents");
								for (int j=0; j<parents.length(); j++) {
									if ( parents.getJSONObject(j).getString("id").compareTo(dbDirId) == 0 ) {
										fileId = obj.getString("id");
										break;
									}
								}
								if ( fileId.length() > 0 ) {
									break;
								}
							}
						}
						// A title missing from the selected folder returns ERR_REJECT without
						// sending a delete.
						if ( fileId.length() <= 0 ) {
							ret = RESULT.ERR_REJECT;
						} else {
							response = fileRequestDelete(fileId);
							if ( response != null ) {
								if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT &&
										response.getStatusLine().getStatusCode() != HttpStatus.SC_OK		) {
									ret = RESULT.ERR_REJECT;
								} else {
									ret = RESULT.OK;
								}
							} else {
								ret = RESULT.ERR_NETWORK;
							}
						}
					} catch (Exception e1) {
						ret = RESULT.ERR_NETWORK;
					}
				} else {
					ret = RESULT.ERR_REJECT;
				}
			} else {
				ret = RESULT.ERR_NETWORK;
			}
		}
		return ret;
	}
	
	/**
	 * Renaming is done as a copy titled dest followed by a delete of the original. If the copy
	 * succeeds but the delete fails, both items remain and an error is returned.
	 */
	public RESULT renameFile(String src, String dest) {
		RESULT ret = refreshAccessToken();
		if (ret == RESULT.OK) {
			String[] files = new String[1];
			files[0] = src;
			String fileId = "";
			HttpResponse response = fileRequestGet("?" + queryFilesParam(files));
			if ( response!= null ) {
				if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
					try {
						JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity()));
						JSONArray items = result.getJSONArray("items");
						for (int i=0; i<items.length(); i++) {
							JSONObject obj = items.getJSONObject(i);
							if ( obj.getString("title").compareTo(src) == 0 ) {
								JSONArray parents = obj.getJSONArray("parents");
								for (int j=0; j<parents.length(); j++) {
									if ( parents.getJSONObject(j).getString("id").compareTo(dbDirId) == 0 ) {
										fileId = obj.getString("id");
										break;
									}
								}
								if ( fileId.length() > 0 ) {
									break;
								}
							}
						}
					} catch (Exception e1) {
						ret = RESULT.ERR_NETWORK;
					}
				} else {
					ret = RESULT.ERR_REJECT;
				}
			} else {
				ret = RESULT.ERR_NETWORK;
			}

			// ret is still OK only if the lookup request succeeded and its body parsed.
			if ( ret == RESULT.OK ) {
				if ( fileId.length() <= 0 ) {
					ret = RESULT.ERR_REJECT;
				} else {
					// JSONObject.quote escapes dest into a JSON string literal, quotes included.
					String postData = "{\"title\":" + JSONObject.quote(dest) + "}";
					response = fileRequestPost("/" + fileId + "/copy" , postData);
					if ( response != null ) {
						if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_OK ) {
							ret = RESULT.ERR_REJECT;
						} else {
							response = fileRequestDelete(fileId);
							if ( response != null ) {
								if ( response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT &&
										response.getStatusLine().getStatusCode() != HttpStatus.SC_OK		) {
									ret = RESULT.ERR_REJECT;
								} else {
									ret = RESULT.OK;
								}
							} else {
								ret = RESULT.ERR_NETWORK;
							}
						}
					} else {
						ret = RESULT.ERR_NETWORK;
					}
				}
			}
		}
		return ret;
	}
	// Upload file
	public RESULT uploadFile(FileInputStream fis, String file) {
		// Creates the item's metadata with a POST that names dbDirId as parent, then PUTs the
		// bytes to the media upload endpoint under the returned id. No lookup is made, so an
		// existing file with the same title is left in place.
		RESULT res = refreshAccessToken();
		if ( res == RESULT.OK ) {
			// The title goes through JSONObject.quote, and the folder id is inserted as it stands.
			String postData = "{\"parents\":[{\"id\":\"" + dbDirId + "\"}],\"title\":" + JSONObject.quote(file) + "}";
			HttpResponse response = fileRequestPost("", postData);
			if ( response != null ) {
				if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
					String fileId = "";
					try {
						JSONObject result = new JSONObject(EntityUtils.toString(response.getEntity()));
						fileId = result.getString("id");
					} catch (Exception e) {
						res = RESULT.ERR_NETWORK;
					}
					
					// It's not necessary if res == ERR_NETWORK
					if ( res != RESULT.ERR_NETWORK )	{
						String uri = "https://www.googleapis.com/upload/drive/v2/files/" + fileId + "?uploadType=media";
						HttpPut request = new HttpPut(uri);
						request.setHeader("Authorization", "Bearer " + accessToken);
						request.setHeader("Content-Type","application/octet-stream");
						try {
							// The content length is taken from fis.available(), the bytes still
							// readable from the current position. fis is closed after the PUT or
							// on an IOException, but not when the metadata step fails.
							InputStreamEntity entity = new InputStreamEntity(fis, fis.available());
							request.setEntity(entity);
							DefaultHttpClient client = new DefaultHttpClient();
							response = client.execute(request);	
							fis.close();
						} catch (IOException e1) {
							try {
								fis.close();
							} catch (Exception e2) {}
							res = RESULT.ERR_NETWORK;
						}
						// When no exception occurred, response now holds the PUT result rather
						// than the metadata response.
						if ( res != RESULT.ERR_NETWORK ) {
							if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) {
								res = RESULT.OK;
							} else {
								res = RESULT.ERR_REJECT;
							}
						}
					}
				} else {
					res = RESULT.ERR_REJECT;
				}
			} else {
				res = RESULT.ERR_NETWORK;
			}
		}
		return res;
	}
	
	/**
	 * Expected to hold the code obtained from the URL given to INeedLoginListener. It is used at
	 * the next token check when no refresh token is set.
	 */
	public void setAuthCode ( String ac ) {
		authCode = ac;
	}
	
	/**
	 * Static, so a stored token restored with setRefreshToken before the first operation skips the
	 * login step for every instance.
	 */
	public static String getRefreshToken() {
		return refreshToken;
	}
	
	public static void setRefreshToken(String rt) {
		refreshToken = rt;
	}

	/**
	 * Order: a cached unexpired token returns OK with no request. Otherwise the refresh token is
	 * exchanged, then the auth code. With neither, login listeners are notified and ERR_LOGIN is
	 * returned.
	 */
	private RESULT refreshAccessToken(){
		RESULT res 			= RESULT.OK;
		// Seconds, to compare with expired, which is stored in seconds.
		long   currentTime	= System.currentTimeMillis()/1000;
		// With expired at 4600, a check at 4600 or later clears the token and forces an exchange.
		if ( currentTime >= expired ) {
			accessToken = "";
		}
		if ( accessToken.length() > 0 ) {
		} else if ( refreshToken.length() > 0 ) {
			String postData = "";
			postData +=  "client_id=" 		 + new String( Base64.decodeBase64( CLIENT_ID 	  ) )
				    +  "&client_secret=" + new String( Base64.decodeBase64( CLIENT_SECRET ) )
				    +  "&refresh_token=" + refreshToken
				    +  "&grant_type=refresh_token";
			res = oAuth2RequestPost(postData);
			// A refresh token that the service rejects (revoked or expired) is dropped, and the
			// auth code or a new login is tried instead.
			if ( res == RESULT.ERR_REJECT ) {
				refreshToken = "";
				// refreshToken is now empty, so this second pass goes to the auth code or login
				// branch and cannot return here.
				res = refreshAccessToken();
			}
		} else {
			if ( authCode.length() <= 0 ) {
				// ERR_LOGIN is returned even when no listener is registered.
				if ( needLoginListeners.size() > 0 ) {
			        // access_type=offline and approval_prompt=force ask the service to issue a
			        // refresh token with the code.
			        String uri = "https://accounts.google.com/o/oauth2/auth?scope=" + new String( Base64.decodeBase64( SCOPE ) )
			        		    +"&redirect_uri=" + new String( Base64.decodeBase64( REDIRECT_URI     ) )
			        		    +"&response_type=code&client_id=" + new String( Base64.decodeBase64( CLIENT_ID ) )
			        		    +"&state=&approval_prompt=force&access_type=offline";
			        for (INeedLoginListener lis : needLoginListeners) {
			        	lis.onNeedLogin(uri);
			        }
				}
				res = RESULT.ERR_LOGIN;
			} else {				
				String postData = "";
				postData +=  "code="             + authCode
				         +  "&client_id="        + new String( Base64.decodeBase64( CLIENT_ID     ) )
				         +  "&client_secret="    + new String( Base64.decodeBase64( CLIENT_SECRET ) )
				         +  "&redirect_uri="     + new String( Base64.decodeBase64( REDIRECT_URI  ) )
				         +  "&grant_type=authorization_code";
				res = oAuth2RequestPost(postData);
			}
		}
		
		return res;
	}
	
	/**
	 * Returns null on an IOException, which callers map to ERR_NETWORK. Responses with any status
	 * are passed back for the caller to judge. A new client is built for each request.
	 */
	private HttpResponse fileRequestGet(String queryStr) {
		String uri = "https://www.googleapis.com/drive/v2/files" + queryStr;
		HttpGet request = new HttpGet(uri);
		request.setHeader("Authorization", "Bearer " + accessToken);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = client.execute(request);
		} catch (IOException e1) {
			response = null;
		}	
		return response;
	}

	/**
	 * An empty queryStr creates a file, and "/<id>/copy" copies one. The body is sent as UTF-8
	 * JSON.
	 */
	private HttpResponse fileRequestPost(String queryStr, String postData) {
		String uri = "https://www.googleapis.com/drive/v2/files" + queryStr;
		HttpPost request = new HttpPost(uri);
		request.setHeader("Authorization", "Bearer " + accessToken);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response = null;
	    try {
	    	StringEntity entity = new StringEntity(postData,"UTF-8");
	    	entity.setContentType("application/json");
	    	request.setEntity(entity);
	    	response = client.execute(request);
		} catch (IOException e1) {
			response = null;
		}	
		return response;
	}

	/**
	 * Returns null on an IOException. Callers accept 204 or 200 as success.
	 */
	private HttpResponse fileRequestDelete(String fileId) {
		String uri = "https://www.googleapis.com/drive/v2/files/" + fileId;
		HttpDelete request = new HttpDelete(uri);
		request.setHeader("Authorization", "Bearer " + accessToken);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = client.execute(request);		
		} catch (IOException e) {
			response = null;
		}
		return response;
	}
	
	/**
	 * The time is taken before sending, so expiry counts from the request. Sent at 1000 with
	 * expires_in 3600, the token expires at 4600. Each field is read in its own try, so a response
	 * without refresh_token keeps the stored one and skips the listeners. An HTTP 200 returns OK
	 * even if access_token is absent.
	 */
	private RESULT oAuth2RequestPost(String postData) {
	    long currentTime = System.currentTimeMillis()/1000;
		String uri = "https://accounts.google.com/o/oauth2/token";
	    HttpPost request = new HttpPost(uri);
	    request.setHeader("Content-Type", "application/x-www-form-urlencoded");
	    try {
	      request.setEntity(new StringEntity(postData));
	      DefaultHttpClient client = new DefaultHttpClient();
	      HttpResponse response = client.execute(request);
	      if ( response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
	    	  String result = EntityUtils.toString(response.getEntity());
	    	  JSONObject jObj = new JSONObject(result);
	    	  try {
	    		  accessToken = jObj.getString("access_token");
	    	  } catch (Exception e) {}
	    	  try {
	    		  refreshToken = jObj.getString("refresh_token");
	    		  for (ITokenGetListener lis : tokenGetListeners) {
	    			  lis.onTokenGet(refreshToken);
	    		  }
	    	  } catch (Exception e) {} 
	    	  try {
		    	  expired     = jObj.getLong("expires_in") + currentTime;
	    	  } catch (Exception e) {}
		      return RESULT.OK;
	      } else {
	        return RESULT.ERR_REJECT;
	      }
	    } catch (Exception e) {
	      return RESULT.ERR_NETWORK;
	    }
	}
	
	// Escape backslashes and single quotes for the Drive search query
	private String escapeQueryValue(String value) {
		// null is returned as is. "O'Neil" becomes "O\'Neil" so it cannot end the quoted value
		// early.
		if ( value == null )
			return value;
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	private String queryFilesParam(String[] dirs) {
		// dirs must hold at least one name. {"a","b"} gives: (title contains 'a' or title contains
		// 'b') and trashed = false.
		String qStr = "title contains '" + escapeQueryValue(dirs[0]) + "'";
		for (int i=1; i<dirs.length; i++) {
			qStr += " or title contains '" + escapeQueryValue(dirs[i]) + "'";
		}
		qStr = "(" + qStr + ") and trashed = false";

		try {
			// The whole query is URL-encoded as a single q parameter. UTF-8 is always supported by
			// Java, so the empty fallback is not reached in practice.
			qStr = "q=" + URLEncoder.encode(qStr, "UTF-8");
		} catch (Exception e) {
			qStr = "";
		}
		
		return qStr;
	}
}
