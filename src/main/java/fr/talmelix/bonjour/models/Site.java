package fr.talmelix.bonjour.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parcelable picture site, as the API lists it. The parcel layout is positional, so the field
 * order in writeToParcel and in the Parcel constructor must stay identical.
 */
public class Site implements Parcelable {

	private int id;
	private String titre;
	private String description;
	private String lien;
	private String image;
	private int imagesCount;
	private boolean adult;

	public static final Parcelable.Creator<Site> CREATOR = new SiteParcelableCreater();

	/**
	 * Reads must mirror writeToParcel exactly.
	 */
	private Site(Parcel in) {
		this.id = in.readInt();
		this.titre = in.readString();
		this.description = in.readString();
		this.lien = in.readString();
		this.image = in.readString();
		this.imagesCount = in.readInt();
		this.adult = in.readInt() == 1;
	}

	/**
	 * Missing keys give 0, "" or false, never an exception.
	 */
	public Site(JSONObject json) {
		this.id = json.optInt("id");
		this.titre = json.optString("titre");
		this.description = json.optString("description");
		this.lien = json.optString("lien");
		this.image = json.optString("image");
		this.imagesCount = json.optInt("images");
		this.adult = json.optBoolean("adult");
	}

	/**
	 * Writes the keys the JSON constructor reads, so the cached list reads back into equal sites.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("titre", titre);
		json.put("description", description);
		json.put("lien", lien);
		json.put("image", image);
		json.put("images", imagesCount);
		json.put("adult", adult);
		return json;
	}

	public int getId() {
		return id;
	}

	public String getTitre() {
		return titre;
	}

	public String getDescription() {
		return description;
	}

	public String getLien() {
		return lien;
	}

	public String getImage() {
		return image;
	}

	public int getImagesCount() {
		return imagesCount;
	}

	public boolean isAdult() {
		return adult;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(this.id);
		parcel.writeString(this.titre);
		parcel.writeString(this.description);
		parcel.writeString(this.lien);
		parcel.writeString(this.image);
		parcel.writeInt(this.imagesCount);
		parcel.writeInt(this.adult ? 1 : 0);
	}

private static class SiteParcelableCreater implements Parcelable.Creator<Site> {

	@Override
	public Site createFromParcel(Parcel parcel) {
		return new Site(parcel);
	}

	@Override
	public Site[] newArray(int size) {
		return new Site[size];
	}

}

}
