/*
 * Plain radio station record that can be copied from any IRadioStation and sent through Android
 * Parcels. equals compares ids, but only against other RadioStation instances, while hashCode is
 * built from both name and id. writeToParcel and CREATOR mirror each other field by field, with
 * the genre and country ids flattened to ints.
 */
package ru.symedor.radiocent.impl.domain;

import android.os.Parcel;
import android.os.Parcelable;

import ru.symedor.radiocent.domain.IRadioStation;

public class RadioStation extends AbstractDomainObject<String> implements IRadioStation{
	
	private static final long serialVersionUID = 1L;
	private String name;
	private Integer genre;
	private Integer countryId;
	private String bitrate;
	private String url;
	private String genreName;
	private String countryName;

	public RadioStation() {
		super();
	}

	/**
	 * Copy constructor that takes every field from the given station, including the url, so it can
	 * turn a history entry or a decoded update record into a RadioStation.
	 */
	public RadioStation(IRadioStation station) {
		super();
		this.countryId = station.getCountryId();
		this.genre = station.getGenreId();
		this.setId(station.getId());
		this.name = station.getName();
		this.bitrate = station.getBitrate();
		this.genreName = station.getGenreName();
		this.countryName = station.getCountryName();
		this.url = station.getUrl();
	}
	
	/**
	 * Leaves countryName and url null.
	 */
	public RadioStation(String id, String name, Integer genre, Integer countryId,
			String bitrate, String genreName) {
		super();
		this.countryId = countryId;
		this.genre = genre;
		this.setId(id);
		this.name = name;
		this.bitrate = bitrate;
		this.genreName = genreName;
	}
	
	public RadioStation(String id, String name, Integer genre, Integer countryId,
			String bitrate, String genreName, String countryName) {
		super();
		this.countryId = countryId;
		this.genre = genre;
		this.setId(id);
		this.name = name;
		this.bitrate = bitrate;
		this.genreName = genreName;
		this.countryName = countryName;
	}	
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object o){
		boolean result = false;
		
		if (o == null) {
			result = false;
		} else if (o instanceof RadioStation) {
			RadioStation other = (RadioStation) o;
			result = other.getId().equals(getId());
		} else {
			result =false;
		}
		
		return result;
	}
	
	@Override
	public String getBitrate() {
		return bitrate;
	}
	
	@Override
	public Integer getCountryId() {
		return countryId;
	}
	
	@Override
	public String getCountryName() {
		return countryName;
	}
	
	@Override
	public Integer getGenreId() {
		return genre;
	}

	@Override
	public String getGenreName() {
		return genreName;
	}

	
	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public int hashCode(){
		// String.valueOf turns a null name into "null". Name "Rock FM" with id "12" hashes the
		// string "Rock FM12", and a null name with the same id hashes "null12".
		return new StringBuilder(String.valueOf(this.name)).append(this.getId()).toString().hashCode();
	}

	@Override
	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;		
	}
	
	public void setCountryId(Integer countryId) {
		this.countryId = countryId;
	}
	
	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setGenre(Integer genre) {
		this.genre = genre;
	}

	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;		
	}

	@Override
	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString(){
		return new StringBuilder(String.valueOf(this.getId())).append(" ").append(this.name).toString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getId());
		dest.writeString(name);
		// writeInt cannot carry null, so a missing genre or country id is written as -1.
		dest.writeInt(genre==null?-1:genre);
		dest.writeInt(countryId==null?-1:countryId);
		dest.writeString(bitrate);
		dest.writeString(url);
		dest.writeString(genreName);
		dest.writeString(countryName);
		
		
	}
	
	/**
	 * Reads in the order writeToParcel writes: id, name, genre, country, bitrate, url, genre name,
	 * country name.
	 */
	public static final Parcelable.Creator<RadioStation> CREATOR = new Parcelable.Creator<RadioStation>() {
		@Override
		public RadioStation createFromParcel(Parcel source) {
			RadioStation rs = new RadioStation();
			rs.setId(source.readString());
			rs.setName(source.readString());
			// readInt is autoboxed into the setter, so a value written as -1 for null comes back
			// as Integer -1, not null.
			rs.setGenre(source.readInt());
			rs.setCountryId(source.readInt());
			rs.setBitrate(source.readString());
			rs.setUrl(source.readString());
			rs.setGenreName(source.readString());
			rs.setCountryName(source.readString());
			return rs;			

		}

		@Override
		public RadioStation[] newArray(int size) {
			return null;
		}
	};	
}
