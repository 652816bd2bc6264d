/*
 * Holds one comment: a numeric id, the author's name, an avatar, the text and an int added time.
 * It is built either from fields or from a JSON object and has plain getters and setters.
 */
package fr.talmelix.bonjour.models;

import org.json.JSONObject;

public class Commentaire {
	private int id;
	private String user;
	private String avatar;
	private String texte;
	private int added;
	
	public Commentaire(int id, String user, String avatar, String texte, int added) {
		this.id = id;
		this.user = user;
		this.avatar = avatar;
		this.texte = texte;
		this.added = added;
	}
	
	/**
	 * The text comes from the "commentaire" key. A missing key gives 0 or an empty string instead
	 * of throwing.
	 */
	public Commentaire(JSONObject json) {
		this.id = json.optInt("id");
		this.user = json.optString("user");
		this.avatar = json.optString("avatar");
		this.texte = json.optString("commentaire");
		this.added = json.optInt("added");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getTexte() {
		return texte;
	}

	public void setTexte(String texte) {
		this.texte = texte;
	}

	public int getAdded() {
		return added;
	}

	public void setAdded(int added) {
		this.added = added;
	}
	
}
