/*
 * Station record stamped with a creation date, used as a history entry and passed between Android
 * components as a Parcelable. Identity rests only on the String id. equals accepts any
 * IRadioStation with an equal id, and hashCode derives from the id alone, so a history entry
 * matches a plain station with the same id when compared from this side. writeToParcel and CREATOR
 * must keep the same field order.
 */
package ru.symedor.radiocent.impl.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import ru.symedor.radiocent.domain.IAuditable;
import ru.symedor.radiocent.domain.IRadioStation;

public class HistoryRadio extends AbstractDomainObject<String> implements IRadioStation, IAuditable{
	
	private static final long serialVersionUID = 1L;
	private String name;
	/**
	 * Genre id, exposed through getGenreId.
	 */
	private Integer genre;
	private Integer countryId;
	private String bitrate;
	/**
	 * No constructor sets the url; it comes only from setUrl or from a parcel.
	 */
	private String url;
	private Date creationDate;
	private String genreName;
	private String countryName;
	
	

	public HistoryRadio() {
		super();
	}

	/**
	 * Leaves countryName null; use the eight-argument form when the country name is known.
	 */
	public HistoryRadio(String id, String name, Integer genre,
			Integer countryId, String bitrate, Date date, String genreName) {
		super();
		this.countryId = countryId;
		this.genre = genre;
		this.setId(id);
		this.name = name;
		this.bitrate = bitrate;
		this.creationDate = date;
		this.genreName = genreName;
	}
	
	public HistoryRadio(String id, String name, Integer genre,
			Integer countryId, String bitrate, Date date, String genreName, String countryName) {
		super();
		this.countryId = countryId;
		this.genre = genre;
		this.setId(id);
		this.name = name;
		this.bitrate = bitrate;
		this.creationDate = date;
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
		} else if (o instanceof IRadioStation) {
			IRadioStation other = (IRadioStation) o;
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
	public Date getCreationDate() {
		return creationDate;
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
		final int prime=31;
		int result=1;
		// With prime 31 and a start of 1, the result is 31 + id.hashCode(), or 31 when the id is
		// null.
		result = prime*result+(getId() == null ? 0 :getId().hashCode());
		return result;
	}

	@Override
	public void setBitrate(String bitrate) {
		this.bitrate = bitrate;		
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
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(getId());
		dest.writeString(name);
		// writeValue records a type tag with each value, so a null genre or country id comes back
		// as null.
		dest.writeValue(genre);
		dest.writeValue(countryId);
		dest.writeString(bitrate);
		dest.writeString(url);
		dest.writeString(genreName);
		dest.writeString(countryName);
		// The date is written as a Serializable and written last, so the reader must also read it
		// last.
		dest.writeSerializable(creationDate);
		
	}
	
	/**
	 * Rebuilds an instance by reading the fields in exactly the order writeToParcel wrote them.
	 * Genre, country and the two names are assigned directly because this class has no setters for
	 * them.
	 */
	public static final Parcelable.Creator<HistoryRadio> CREATOR = new Parcelable.Creator<HistoryRadio>() {
		@Override
		public HistoryRadio createFromParcel(Parcel source) {
			HistoryRadio rs = new HistoryRadio();
			rs.setId(source.readString());
			rs.setName(source.readString());
			// read in the same order as writeToParcel
			rs.genre = (Integer) source.readValue(null);
			rs.countryId = (Integer) source.readValue(null);
			rs.setBitrate(source.readString());
			rs.setUrl(source.readString());
			rs.genreName = source.readString();
			rs.countryName = source.readString();
			rs.creationDate = (Date) source.readSerializable();
			return rs;			

		}

		@Override
		public HistoryRadio[] newArray(int size) {
			return null;
		}
	};
	
	
}
