/*
 * Read-only station view built from raw strings, such as parsed update data. Genre and country are
 * kept as text and decoded to Integer ids by DecoderValue on every getter call. Names and url are
 * not held, so their getters return null. The setters, setId and writeToParcel leave the object
 * unchanged, so all state comes from the constructor.
 */
package ru.symedor.radiocent.impl.domain;

import android.os.Parcel;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.utils.DecoderValue;

public class RadioStationForUpdating implements IRadioStation{
	
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String bitrate;
	private String genre;
	/**
	 * Raw country text; it is decoded only inside getCountryId.
	 */
	private String countryId;
	
	public RadioStationForUpdating(String id, String name, String genre,
			String country, String bitrate) {
		super();
		this.id = id;
		this.name = name;
		this.genre = genre;
		this.countryId = country;
		this.bitrate = bitrate;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String getBitrate() {
		return bitrate;
	}

	@Override
	public Integer getCountryId() {
		return DecoderValue.decodeStationCountry(countryId);
	}

	@Override
	public String getCountryName() {
		
		return null;
	}

	@Override
	public Integer getGenreId() {
		return DecoderValue.decodeStationGenre(genre);
	}

	@Override
	public String getGenreName() {
		return null;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUrl() {
		return null;
	}

	@Override
	public void setBitrate(String bitrate) {
	}

	@Override
	public void setId(String id) {
	}

	@Override
	public void setName(String name) {
		
	}

	@Override
	public void setUrl(String url) {
	}
	
	/**
	 * Joins id, name, decoded country id, decoded genre id and bitrate with spaces, so each call
	 * runs both decodes.
	 */
	@Override
	public String toString(){
		return new StringBuilder(String.valueOf(this.id)).append(" ").append(this.name)
				.append(" ")
				.append(this.getCountryId())
				.append(" ")
				.append(this.getGenreId())
				.append(" ")
				.append(this.bitrate)
				.toString();
	
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {		
	}
}
