/*
 * Recorded song holding a name, an audio file, its source station and a duration in milliseconds,
 * with a creation time set by the full constructor. equals and hashCode use only file and name.
 * Only name, file path and duration go through a Parcel, so a rebuilt copy has no station and no
 * creation date.
 */
package ru.symedor.radiocent.impl.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Date;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.domain.ISong;

@SuppressWarnings("serial")
public class Song implements ISong{
	
	private String name;
	private File file;
	private Date createdDate;
	private IRadioStation station;
	/**
	 * Milliseconds; null means unknown.
	 */
	private Long duration;
	
	private static final Long VALID_DURATION = 20000L;
	
	public Song() {
		super();
	}

	/**
	 * Stamps createdDate with the current time, which save later measures from.
	 */
	public Song(String name, File file, IRadioStation station, Long duration) {
		super();
		this.name = name;
		this.file = file;
		this.createdDate = new Date();
		this.station = station;
		this.duration = duration;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Song other = (Song) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String getBitrate() {
		return null;
	}

	@Override
	public Date getCreatedDate() {
		return createdDate;
	}

	@Override
	public Long getDuration() {
		return this.duration;
	}
	
	@Override
	public File getFile() {
		return file;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public IRadioStation getStation() {
		return station;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same fields as equals, keeping the two consistent: the result is 31 * (31 +
		// fileHash) + nameHash.
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	/**
	 * Sets duration to the time elapsed since createdDate: a song created at 10:00:00.000 and
	 * saved three minutes later gets 180000. It requires createdDate, which the no-arg constructor
	 * and the parcel creator leave null until setCreatedDate is called.
	 */
	public void save(){
		Date now = new Date();
		this.duration =  now.getTime() - this.createdDate.getTime();
	}
	
	@Override
	public void setBitrate(String bitrate) {
		
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
	
	@Override
	public void setDuration(Long duration) {
		this.duration = duration;
	}
	
	@Override
	public void setFile(File file) {
		this.file = file;
	}
	
	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString(){
		return name;
	}
	
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		// Requires a non-null file; only its absolute path is stored.
		dest.writeString(file.getAbsolutePath());
		// -1 marks a null duration, since writeLong cannot carry null.
		if (this.duration == null){
			dest.writeLong(-1L);
		} else {
			dest.writeLong(this.duration);
		}
		
		
	}
	
	/**
	 * Reads name, path and duration in the order they were written.
	 */
	public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator<Song>() {
		@Override
		public Song createFromParcel(Parcel source) {
			Song s = new Song();
			s.setName(source.readString());
			s.setFile(new File(source.readString()));
			long duration = source.readLong();
			// A -1 leaves duration null, restoring the null that was written out.
			if (duration != -1){
				s.setDuration(duration);
			}
			
			return s;			

		}

		@Override
		public Song[] newArray(int size) {
			return null;
		}
	};
}
