/*
 * Holds a user account: id, name, key, an adult flag and a list of favourite ids. One shared
 * instance is created by prepare and read by getInstance. toJson writes the state out, and the
 * String constructor reads that same shape back. addFavoris keeps duplicates out of the
 * favourites, and the compare methods check whether two users have the same identity and
 * favourites.
 */
package fr.talmelix.bonjour.models;

import fr.talmelix.bonjour.defines.Data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {

	private int userId = 0;
	private String userName = "";
	private String userKey = "";
	private boolean adulte = false;
	private ArrayList<Integer> favoris = new ArrayList<Integer>();

	private static User instance = null;
	
	public User() {
	}
	
	/**
	 * Keeps the passed list itself, not a copy. A null Boolean for adulte throws when it is
	 * unboxed.
	 */
	public User(int id, String name, String key, Boolean adulte, ArrayList<Integer> favoris) {
		this.userId = id;
		this.userName = name;
		this.userKey = key;
		this.adulte = adulte;
		this.favoris = favoris;
	}
	
	public User(JSONObject json) {
		try {
			// A missing or null "favoris" reads as no favourites. A failing read leaves the
			// fields assigned before it set.
			JSONArray json_favoris = json.optJSONArray("favoris");
			if (json_favoris == null)
				json_favoris = new JSONArray();
			ArrayList<Integer> fav = new ArrayList<Integer>(json_favoris.length());
			
			for (int i=0;i<json_favoris.length();i++) {
				fav.add(json_favoris.getInt(i));
			}
			
			userId = json.getInt("id");
			userKey = json.getString("key");
			userName = json.getString("username");
			favoris = fav;
			if (json.has("adulte")) adulte = json.getBoolean("adulte");
		} catch (NullPointerException e) {
			Data.Log.w(e);
		} catch (JSONException e) {
			Data.Log.w(e);
		}
	}
	
	/**
	 * Parses the same way as the JSONObject constructor, after first parsing the text. Malformed
	 * text is logged and leaves every field at its default.
	 */
	public User(String json) {
		try {
			JSONObject data = new JSONObject(json);
			
			JSONArray json_favoris = data.optJSONArray("favoris");
			if (json_favoris == null)
				json_favoris = new JSONArray();
			ArrayList<Integer> fav = new ArrayList<Integer>(json_favoris.length());
			
			for (int i=0;i<json_favoris.length();i++) {
				fav.add(json_favoris.getInt(i));
			}
			
			userId = data.getInt("id");
			userKey = data.getString("key");
			userName = data.getString("username");
			favoris = fav;
			if (data.has("adulte") && data.get("adulte") != null)
				adulte = data.getBoolean("adulte");
			
		} catch (NullPointerException e) {
			Data.Log.w(e);
		} catch (JSONException e) {
			Data.Log.w(e);
		}
	}
	
	/**
	 * Returns null until prepare has been called.
	 */
	public static User getInstance() {
		return instance;
	}
	
	public static void prepare() {
		if (instance == null)
			instance = new User();
	}
	
	public boolean isInFavorite(int id) {
		// A null or empty list counts as not containing the id.
		if (favoris != null && favoris.size() > 0) {
			return favoris.contains(id);
		} else {
			return false;
		}
	}
	
	public void removeFavoris(int id) {
		if (isInFavorite(id)) {
			// The Integer cast selects remove(Object). remove(int) would instead drop the element
			// at index id, for example index 5 for id 5.
			favoris.remove((Integer) id);
		}
	}
	
	public void addFavoris(int id) {
		// Skips an id that is already present, so adding through this method never creates a
		// duplicate.
		if (!isInFavorite(id))
			favoris.add(id);
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int id) {
		this.userId = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String name) {
		this.userName = name;
	}

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String key) {
		this.userKey = key;
	}
	
	public boolean isAdulte() {
		return adulte;
	}

	public void setAdulte(boolean adulte) {
		this.adulte = adulte;
	}
	
	
	/**
	 * Returns the live list, so changes made through it change this user.
	 */
	public List<Integer> getFavoris() {
		return favoris;
	}

	public void setFavoris(ArrayList<Integer> favoris) {
		this.favoris = favoris;
	}

	/**
	 * Writes the keys that the String constructor reads, and returns an empty string on
	 * JSONException. The favoris list must not be null.
	 */
	public String toJson() {
		String s = "";
		JSONObject obj = new JSONObject();
		try {
			obj.put("id", this.getUserId());
			obj.put("username", this.getUserName());
			obj.put("key", this.getUserKey());
			obj.put("adulte", this.isAdulte());
			
			JSONArray list = new JSONArray();
			for (int i=0;i<this.favoris.size(); i++) {
				list.put(this.favoris.get(i));
			}
			obj.put("favoris", list);
			
			s = obj.toString();
		} catch (JSONException e) {
			s = "";
		}
		
		return s;
	}
	
	public boolean compareTo(User u) {
		// The adult flag is not compared. Favourites must match in the same order, because
		// List.equals compares element by element.
		if (this.userId == u.getUserId() && this.userName.equals(u.getUserName()) && this.userKey.equals(u.getUserKey())) {
			if (this.getFavoris().equals(u.getFavoris()))
				return true;
			else
				return false;
		} else {
			return false;
		}
	}
	
	public boolean compareFavorisTo(User u) {
		// The comparison depends on order: [1, 2] and [2, 1] are not equal.
		if (this.getFavoris().equals(u.getFavoris()))
			return true;
		else
			return false;
	}

	@Override
	public String toString() { return "Id " + this.getUserId() + " Username " + this.getUserName() + " - Key " + this.getUserKey(); }
	
}
