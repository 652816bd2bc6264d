/*
 * Wraps each call to the remote API in a blocking HTTP GET and turns the JSON reply into model
 * objects or simple result values. Every method builds a query string on Data.API_URL, reads the
 * whole UTF-8 body into a string, and parses it as a JSONArray or JSONObject. Public methods only
 * assemble the URL and hand it to a protected or private helper that does the reading and parsing.
 * Callers reach the shared instance through getInstance, which returns null until prepare has run.
 * Failures never throw to the caller: they are logged through Data.Log.w and turned into null,
 * false, an empty string or a fixed message, depending on the method.
 */
package fr.talmelix.bonjour.utils;

import fr.talmelix.bonjour.defines.Data;
import fr.talmelix.bonjour.models.Commentaire;
import fr.talmelix.bonjour.models.Image;
import fr.talmelix.bonjour.models.Site;
import fr.talmelix.bonjour.models.User;

import greendroid.util.Md5Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Api {
	//private const
	private static final int _BUFFER_SIZE = 8 * 1024;
	
	//static data
	private static Api instance = null;

	/**
	 * Returns null if prepare has not been called yet, so callers such as background fetchers must
	 * check for null.
	 */
	public static Api getInstance() {
		return instance;
	}
	
	/**
	 * Only creates the instance on the first call; later calls leave the existing instance in
	 * place.
	 */
	public static void prepare() {
		if (Api.instance == null)
			Api.instance = new Api();
	}
	
	protected static Site generateSitesFromJSON(JSONObject json) {
		return new Site(json);
		
	}

	/**
	 * Returns the parsed list, or null when the request, the read or the top-level parse fails, so
	 * callers can tell a failure from an empty array.
	 */
	protected ArrayList<Site> fetchSitesJSON(String url_format) {
		try {
			// String.format is called with no arguments, so the URL passes through unchanged
			// unless it holds format specifiers.
			URL fetchUrl = new URL(String.format(url_format));
			
			Reader input = new BufferedReader(new InputStreamReader(fetchUrl.openStream(), "UTF-8"), _BUFFER_SIZE);
            Writer output = new StringWriter();
            char[] buffer = new char[_BUFFER_SIZE];
            // Reader.read returns -1 at end of stream, which ends the copy loop; each pass appends
            // exactly the count of chars just read.
            for (int count; (count = input.read(buffer)) > 0;) {
            	output.write(buffer, 0, count);
            }
            input.close();
	        // The body must be a top-level JSON array; an object or malformed text throws
	        // JSONException and makes the method return null.
	        JSONArray json_posts = new JSONArray(output.toString());
			
	        int len = json_posts.length();
	        ArrayList<Site> posts = new ArrayList<Site>(len);
	        for (int i = 0; i < len; i++) {
	        	// A bad element is logged and skipped, so the returned list can be shorter than
	        	// len instead of the whole fetch failing.
	        	try {
	        		posts.add(Api.generateSitesFromJSON(json_posts.getJSONObject(i)));
	        	}
	        	catch (JSONException ex) {
	        		Data.Log.w(ex);
	        	}
	        }
	        
	        return posts;
		} catch (UnsupportedEncodingException e) {
			Data.Log.w(e);
		} catch (IOException e) {
			Data.Log.w(e);
		} catch (NullPointerException e) {
			Data.Log.w(e);
		} catch (JSONException e) {
			Data.Log.w(e);
		}
		return null;
	}

	public ArrayList<Site> fetchSites(boolean getAdult, boolean getAll) {
		// The flags are appended as bare query keys; for example getAdult true and getAll false
		// give API_URL + "?action=getBjr&adult".
		return fetchSitesJSON(Data.API_URL + "?action=getBjr" + (getAdult ? "&adult" : "") + (getAll ? "&all" : ""));
	}
	
	protected static Image generateImageFromJSON(JSONObject json) {
		return new Image(json);
		
	}

	/**
	 * Shared by fetchImagesIndex, fetchImageRandom, getClassement and getDay; takes a finished URL
	 * and returns null on request or top-level parse failure.
	 */
	protected List<Image> fetchImagesIndexJSON(String url) {
		try {
			URL fetchUrl = new URL(url);
			//log without the query, which carries the user key
			Data.Log.i(fetchUrl.getPath());
			Reader input = new BufferedReader(new InputStreamReader(fetchUrl.openStream(), "UTF-8"), _BUFFER_SIZE);
            Writer output = new StringWriter();
            char[] buffer = new char[_BUFFER_SIZE];
            for (int count; (count = input.read(buffer)) > 0;) {
            	output.write(buffer, 0, count);
            }
            input.close();
	        JSONArray json_posts = new JSONArray(output.toString());
	        
	        int len = json_posts.length();
			ArrayList<Image> posts = new ArrayList<Image>(len);

			for (int i = 0; i < len; i++) {
	        	try {
	        		posts.add(Api.generateImageFromJSON(json_posts.getJSONObject(i)));
	        	}
	        	catch (JSONException ex) {
	        		Data.Log.w(ex);
	        	}
	        }
	        
	        return posts;
		} catch (UnsupportedEncodingException e) {
			Data.Log.w(e);
		} catch (IOException e) {
			Data.Log.w(e);
		} catch (NullPointerException e) {
			Data.Log.w(e);
		} catch (JSONException e) {
			Data.Log.w(e);
		}
		return null;
	}
	
	public List<Image> fetchImagesIndex(int site, int page, String tag, int limit, String sort, boolean getAdult, boolean getAll, String ukey, int uid) {
		// The flag keys are joined into the format string before formatting, so they land between
		// sort and ukey; the seven arguments fill the specifiers in order site, page, tag, limit,
		// sort, ukey, uid.
		return fetchImagesIndexJSON(String.format(Data.API_URL + "?action=getImgs&id=%d&s=%d&t=%s&l=%d&sort=%s" + (getAdult ? "&adult" : "") + (getAll ? "&all" : "") + "&ukey=%s&uid=%d", site, page, tag, limit, sort, ukey, uid));
	}

	public List<Image> fetchImageRandom(String allowed, String sort, String ukey, int uid){
		// allowed and sort are concatenated into the format string directly, so only ukey and uid
		// are filled by String.format.
		return fetchImagesIndexJSON(String.format(Data.API_URL + "?action=getRandomImage&a="+allowed+"&sort="+sort+"&ukey=%s&uid=%d", ukey, uid));
	}
	
	/**
	 * Unlike the other list fetchers, the reply is an object; a "resultat" of "error" yields null,
	 * otherwise the "favoris" entry is parsed as the image array.
	 */
	protected List<Image> getFavorisJSON(String url_format, int userId, String userKey, int page, int limit, String sort) {
		try {
			// The five values must match the specifiers of the format passed in by getFavoris, in
			// the order uid, ukey, s, l, sort.
			URL fetchUrl = new URL(String.format(url_format, userId, userKey, page, limit, sort));
			//log without the query, which carries the user key
			Data.Log.i(fetchUrl.getPath());
			Reader input = new BufferedReader(new InputStreamReader(fetchUrl.openStream(), "UTF-8"), _BUFFER_SIZE);
            Writer output = new StringWriter();
            char[] buffer = new char[_BUFFER_SIZE];
            for (int count; (count = input.read(buffer)) > 0;) {
            	output.write(buffer, 0, count);
            }
            input.close();
	        JSONObject data = new JSONObject(output.toString());
	        if (data.optString("resultat").equals("error"))
	        	return null;
	        
	        // optString returns an empty string when "favoris" is missing, which fails to parse as
	        // an array and leads to the null return.
	        JSONArray json_posts = new JSONArray(data.optString("favoris"));
			
	        int len = json_posts.length();
			List<Image> posts = new ArrayList<Image>(len);

			for (int i = 0; i < len; i++) {
	        	try {
	        		posts.add(Api.generateImageFromJSON(json_posts.getJSONObject(i)));
	        	}
	        	catch (JSONException ex) {
	        		Data.Log.w(ex);
	        	}
	        }
	        
	        return posts;
		} catch (UnsupportedEncodingException e) {
			Data.Log.w(e);
		} catch (IOException e) {
			Data.Log.w(e);
		} catch (NullPointerException e) {
			Data.Log.w(e);
		} catch (JSONException e) {
			Data.Log.w(e);
		}
		return null;
	}
	
	public List<Image> getFavoris(int userId, String userKey, int page, int limit, String sort, boolean getAdult, boolean getAll) {
		// uid uses %s rather than %d; String.format still prints the boxed int as plain decimal
		// digits.
		return getFavorisJSON(Data.API_URL + "?action=userFavoris&uid=%s&ukey=%s&s=%d&l=%d&sort=%s" + (getAdult ? "&adult" : "") + (getAll ? "&all" : ""), userId, userKey, page, limit, sort);
	}
	
	public List<Image> getClassement(int page, int limit, String sort, boolean getAdult, boolean getAll, String ukey, int uid) {
		return fetchImagesIndexJSON(String.format(Data.API_URL + "?action=getClassement&s=%d&l=%d&sort=%s" + (getAdult ? "&adult" : "") + (getAll ? "&all" : "") + "&ukey=%s&uid=%d", page, limit, sort, ukey, uid));
	}
	
	public List<Image> getDay(long day,int page, int limit, boolean getAdult, boolean getAll, long since, String ukey, int uid)
	{
		// day is filled through %s and since is concatenated as a decimal number, so both appear
		// as plain digits in the query.
		return fetchImagesIndexJSON(String.format(Data.API_URL + "?action=getDay&day=%s&s=%d&l=%d" + (getAdult ? "&adult" : "") + (getAll ? "&all" : "") + "&since=" + since + "&ukey=%s&uid=%d",day, page, limit, ukey, uid));
	}
	
	public boolean favorisRemove(int idRemove, int userId, String userKey) {
		return favoris("userFavorisRemove", idRemove, userId, userKey);
	}
	public boolean favorisAdd(int idAdd, int userId, String userKey) {
		return favoris("userFavorisAdd", idAdd, userId, userKey);
	}
	
	/**
	 * Shared by favorisAdd and favorisRemove, which differ only in the action name placed in the
	 * query.
	 */
	private boolean favoris(String action, int idImage, int userId, String userKey) {
		try {
			URL fetchUrl = new URL(String.format(Data.API_URL + "?action=%s&id=%d&uid=%d&ukey=%s", action, idImage, userId, userKey));

			Reader input = new BufferedReader(new InputStreamReader(fetchUrl.openStream(), "UTF-8"), _BUFFER_SIZE);
            Writer output = new StringWriter();
            char[] buffer = new char[_BUFFER_SIZE];
            for (int count; (count = input.read(buffer)) > 0;) {
            	output.write(buffer, 0, count);
            }
            input.close();
	        JSONObject data = new JSONObject(output.toString());
	        // Any reply other than "resultat":"error" counts as success; a reply with no
	        // "resultat" gives an empty string from optString and therefore true.
	        return !data.optString("resultat").equals("error");
		} catch (UnsupportedEncodingException e) {
			Data.Log.w(e);
		} catch (IOException e) {
			Data.Log.w(e);
		} catch (NullPointerException e) {
			Data.Log.w(e);
		} catch (JSONException e) {
			Data.Log.w(e);
		}
		return false;
	}

	/**
	 * Returns the new average and count joined by a dash, for example "4-12" for moyenne 4 and
	 * notes 12, or null on an error reply or any failure.
	 */
	public String notation(int image, int note, int userId, String userKey) {
		try {
			URL fetchUrl = new URL(String.format(Data.API_URL + "?action=userRate&iid=%d&n=%d&uid=%d&ukey=%s", image, note, userId, userKey));
			
			Reader input = new BufferedReader(new InputStreamReader(fetchUrl.openStream(), "UTF-8"), _BUFFER_SIZE);
            Writer output = new StringWriter();
            char[] buffer = new char[_BUFFER_SIZE];
            for (int count; (count = input.read(buffer)) > 0;) {
            	output.write(buffer, 0, count);
            }
            input.close();
	        JSONObject data = new JSONObject(output.toString());
	        // optInt yields 0 for a missing or non-numeric field, so an unexpected reply can still
	        // produce "0-0".
	        return data.optString("resultat").equals("error") ? null : data.optInt("moyenne")+"-"+data.optInt("notes");
		} catch (UnsupportedEncodingException e) {
			Data.Log.w(e);
		} catch (IOException e) {
			Data.Log.w(e);
		} catch (NullPointerException e) {
			Data.Log.w(e);
		} catch (JSONException e) {
			Data.Log.w(e);
		}
		return null;
	}
	
	/**
	 * Returns the "user" object re-serialized as JSON text, or an empty string on an error reply
	 * or any failure, so callers test for the empty string.
	 */
	protected String checkUserLoginJSON(String url_format, String userName, String userPass) {
		try {
			// The user name is URL-encoded, while the password arrives already hashed by
			// checkUserLogin and is inserted as is.
			URL fetchUrl = new URL(String.format(url_format, URLEncoder.encode(userName, "UTF-8"), userPass));
			Reader input = new BufferedReader(new InputStreamReader(fetchUrl.openStream(), "UTF-8"), _BUFFER_SIZE);
            Writer output = new StringWriter();
            char[] buffer = new char[_BUFFER_SIZE];
            for (int count; (count = input.read(buffer)) > 0;) {
            	output.write(buffer, 0, count);
            }
            input.close();
	        JSONObject data = new JSONObject(output.toString());
	        if (data.optString("resultat").equals("error"))
	        	return "";
	        // If "user" is absent, optString gives an empty string, whose parse throws
	        // JSONException and ends in the empty-string return.
	        JSONObject user = new JSONObject(data.optString("user"));
	        return user.toString();
		} catch (UnsupportedEncodingException e) {
			Data.Log.w(e);
		} catch (IOException e) {
			Data.Log.w(e);
		} catch (NullPointerException e) {
			Data.Log.w(e);
		} catch (JSONException e) {
			Data.Log.w(e);
		}
		return "";
	}
	
	public String checkUserLogin(String userName, String userPass){
		// The plain password is hashed with Md5Util.md5 before it is placed in the query.
		return checkUserLoginJSON(Data.API_URL + "?action=userLogin&l=%s&p=%s", userName,Md5Util.md5(userPass));
	}
	

	public User checkUser(int id, String key, String model, String version) {
		try {
			// The trailing bare key "started" is always sent; model and version are inserted as
			// given.
			URL fetchUrl = new URL(String.format(Data.API_URL + "?action=userGet&id=%d&k=%s&model=%s&version=%s&started", id, key, model, version));
			Reader input = new BufferedReader(new InputStreamReader(fetchUrl.openStream(), "UTF-8"), _BUFFER_SIZE);
            Writer output = new StringWriter();
            char[] buffer = new char[_BUFFER_SIZE];
            for (int count; (count = input.read(buffer)) > 0;) {
            	output.write(buffer, 0, count);
            }
            input.close();
	        // The whole reply object is handed to the User constructor, with no check of a
	        // "resultat" field here.
	        return new User(new JSONObject(output.toString()));
		} catch (UnsupportedEncodingException e) {
			Data.Log.w(e);
		} catch (IOException e) {
			Data.Log.w(e);
		} catch (NullPointerException e) {
			Data.Log.w(e);
		} catch (JSONException e) {
			Data.Log.w(e);
		}
		return null;
	}
	
	public String userRegister(String pseudo, String email, String password) {
		try {
			// Name and email are URL-encoded and the password is MD5-hashed, following the same
			// request shape as login.
			URL fetchUrl = new URL(String.format(Data.API_URL + "?action=userRegister&u=%s&l=%s&p=%s", URLEncoder.encode(pseudo, "UTF-8"), URLEncoder.encode(email, "UTF-8"), Md5Util.md5(password)));
			
			Reader input = new BufferedReader(new InputStreamReader(fetchUrl.openStream(), "UTF-8"), _BUFFER_SIZE);
            Writer output = new StringWriter();
            char[] buffer = new char[_BUFFER_SIZE];
            for (int count; (count = input.read(buffer)) > 0;) {
            	output.write(buffer, 0, count);
            }
            input.close();
	        JSONObject data = new JSONObject(output.toString());
	        // Same return convention as checkUserLoginJSON: empty string on an error reply,
	        // otherwise the "user" object as JSON text.
	        if (data.optString("resultat").equals("error"))
	        	return "";
	        JSONObject user = new JSONObject(data.optString("user"));
	        return user.toString();
		} catch (UnsupportedEncodingException e) {
			Data.Log.w(e);
		} catch (IOException e) {
			Data.Log.w(e);
		} catch (NullPointerException e) {
			Data.Log.w(e);
		} catch (JSONException e) {
			Data.Log.w(e);
		}
		return "";
	}
	
	/**
	 * Same read-and-parse pattern as the image fetcher, building Commentaire objects and returning
	 * null on request or top-level failure.
	 */
	protected List<Commentaire> fetchCommentsIndexJSON(String url) {
		try {
			URL fetchUrl = new URL(url);
			Reader input = new BufferedReader(new InputStreamReader(fetchUrl.openStream(), "UTF-8"), _BUFFER_SIZE);
            Writer output = new StringWriter();
            char[] buffer = new char[_BUFFER_SIZE];
            for (int count; (count = input.read(buffer)) > 0;) {
            	output.write(buffer, 0, count);
            }
            input.close();
            JSONArray json_posts = new JSONArray(output.toString());
	        
	        int len = json_posts.length();
			ArrayList<Commentaire> comms = new ArrayList<Commentaire>(len);
			
			for (int i = 0; i < len; i++) {
	        	try {
	        		comms.add(new Commentaire(json_posts.getJSONObject(i)));
	        	}
	        	catch (JSONException ex) {
	        		Data.Log.w(ex);
	        	}
	        }
	        
	        return comms;
		} catch (UnsupportedEncodingException e) {
			Data.Log.w(e);
		} catch (IOException e) {
			Data.Log.w(e);
		} catch (NullPointerException e) {
			Data.Log.w(e);
		} catch (JSONException e) {
			Data.Log.w(e);
		}
		return null;
	}
	
	public List<Commentaire> fetchCommentsIndex(int idImage, int page, int limit) {
		// Pages are 1-based for callers but sent 0-based: page 1 becomes s=0, page 3 becomes s=2.
		return fetchCommentsIndexJSON(String.format(Data.API_URL + "?action=getComments&id=%d&s=%d&l=%d", idImage, page - 1, limit));
	}

	public String addComment(int imageId, int userId, String userKey, String comment) {
		try {
			// The comment text is URL-encoded because it is free text; the ids and key are
			// inserted as is.
			URL fetchUrl = new URL(String.format(Data.API_URL + "?action=addComment&iid=%d&uid=%d&ukey=%s&m=%s", imageId, userId, userKey, URLEncoder.encode(comment, "UTF-8")));
			//log without the query, which carries the user key
			Data.Log.i(fetchUrl.getPath());
			Reader input = new BufferedReader(new InputStreamReader(fetchUrl.openStream(), "UTF-8"), _BUFFER_SIZE);
            Writer output = new StringWriter();
            char[] buffer = new char[_BUFFER_SIZE];
            for (int count; (count = input.read(buffer)) > 0;) {
            	output.write(buffer, 0, count);
            }
            input.close();
	        JSONObject data = new JSONObject(output.toString());
	        // An empty string means success; on an error reply the server's "message" is returned
	        // for display.
	        return data.optString("resultat").equals("error") ? data.optString("message") : "";
		} catch (UnsupportedEncodingException e) {
			Data.Log.w(e);
		} catch (IOException e) {
			Data.Log.w(e);
		} catch (NullPointerException e) {
			Data.Log.w(e);
		} catch (JSONException e) {
			Data.Log.w(e);
		}
		// Reached only when an exception was caught, so callers see a fixed error message rather
		// than an empty string.
		return "Erreur lors de l'ajout.";
		
	}
	
	
}
