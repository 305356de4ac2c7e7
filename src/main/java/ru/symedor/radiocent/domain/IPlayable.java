package ru.symedor.radiocent.domain;

import android.os.Parcelable;

/**
 * Интерфейс задачей которого является хранение сведений об объекте, который можно воспроизвести.
 *
 */
public interface IPlayable extends INameable, Parcelable {

	void setBitrate(String bitrate);

	String getBitrate();
}
