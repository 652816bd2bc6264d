/*
 * Holds one image post: title, text, source site and its id, full and thumbnail URLs, rating
 * fields, vote, comment count and an int date. It can be built from fields, from a JSON object or
 * empty. It implements Parcelable so it can be passed between Android components. writeToParcel
 * writes the twelve fields in a fixed order, and the private Parcel constructor, reached through
 * CREATOR, reads them back in that same order.
 */
package fr.talmelix.bonjour.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Image implements Parcelable {

	private int id;
	private String titre;
	private String texte;
	private String site;
	private int idSite;
	private String url;
	private String miniature;
	private int note;
	private int notes;
	private int vote;
	private int nbComments;
	private int date;
	
	/**
	 * Android looks up this static CREATOR field by name to rebuild Image objects from a Parcel.
	 */
	public static final Parcelable.Creator<Image> CREATOR = new PostParcelableCreater();
	
	
	/**
	 * Must read fields in exactly the order writeToParcel writes them. Reordering either side
	 * shifts every later field, for example reading texte where titre was written.
	 */
	private Image(Parcel in) {
		this.id = in.readInt();
		this.titre = in.readString();
		this.texte = in.readString();
		this.site = in.readString();
		this.idSite = in.readInt();
		this.url = in.readString();
		this.miniature = in.readString();
		this.note = in.readInt();
		this.notes = in.readInt();
		this.vote = in.readInt();
		this.nbComments = in.readInt();
		this.date = in.readInt();
	}
	
	public Image(int id, String titre, String texte, String site, int idsite,
			String url, String min, int note, int notes, int vote, int nbComments, int date) {
		this.id = id;
		this.titre = titre;
		this.texte = texte;
		this.site = site;
		this.idSite = idsite;
		this.url = url;
		this.miniature = min;
		this.note = note;
		this.notes = notes;
		this.vote = vote;
		this.nbComments = nbComments;
		this.date = date;
	}
	
	/**
	 * Some JSON keys differ from the field names: "idsite" for idSite, "min" for miniature and
	 * "notation" for note. A missing key gives 0 or an empty string rather than throwing.
	 */
	public Image(JSONObject json) {
		this.id = json.optInt("id");
		this.titre = json.optString("titre");
		this.texte = json.optString("texte");
		this.site = json.optString("site");
		this.idSite = json.optInt("idsite");
		this.url = json.optString("url");
		this.miniature = json.optString("min");
		this.note = json.optInt("notation");
		this.notes = json.optInt("notes");
		this.vote = json.optInt("vote");
		this.nbComments = json.optInt("nbComments");
		this.date = json.optInt("date");
	}
	
	/**
	 * Builds an empty image with zero numbers and empty, non-null strings.
	 */
	public Image() {
		this.id = 0;
		this.titre = "";
		this.texte = "";
		this.site = "";
		this.idSite = 0;
		this.url = "";
		this.miniature = "";
		this.note = 0;
		this.notes = 0;
		this.vote = 0;
		this.nbComments = 0;
		this.date = 0;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitre() {
		return titre;
	}

	public void setTitre(String titre) {
		this.titre = titre;
	}

	public String getTexte() {
		return texte;
	}

	public void setTexte(String texte) {
		this.texte = texte;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public int getDate() {
		return date;
	}

	public void setDate(int date) {
		this.date = date;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getMiniature() {
		return miniature;
	}

	public void setMiniature(String min) {
		this.miniature = min;
	}

	public int getNote() {
		return note;
	}

	public void setNote(int note) {
		this.note = note;
	}

	public int getIdSite() {
		return idSite;
	}

	public void setIdSite(int idsite) {
		this.idSite = idsite;
	}

	public int getNotes() {
		return notes;
	}

	public void setNotes(int notes) {
		this.notes = notes;
	}

	public int getVote() {
		return vote;
	}

	public void setVote(int vote) {
		this.vote = vote;
	}

	public int getNbComments() {
		return nbComments;
	}

	public void setNbComments(int comments) {
		this.nbComments = comments;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// This field order is the layout shared with the Parcel constructor. Any new field must go
		// at the same position on both sides.
		parcel.writeInt(this.id);
		parcel.writeString(this.titre);
		parcel.writeString(this.texte);
		parcel.writeString(this.site);
		parcel.writeInt(this.idSite);
		parcel.writeString(this.url);
		parcel.writeString(this.miniature);
		parcel.writeInt(this.note);
		parcel.writeInt(this.notes);
		parcel.writeInt(this.vote);
		parcel.writeInt(this.nbComments);
		parcel.writeInt(this.date);
	}

	
/**
 * Backs CREATOR. newArray lets a Parcel read arrays of Image.
 */
private static class PostParcelableCreater implements Parcelable.Creator<Image> {

	@Override
	public Image createFromParcel(Parcel parcel) {
		return new Image(parcel);
	}

	@Override
	public Image[] newArray(int size) {
		return new Image[size];
	}
	
}
	
	
}
