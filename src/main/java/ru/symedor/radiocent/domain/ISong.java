package ru.symedor.radiocent.domain;

import java.io.File;
import java.util.Date;

/**
 * Интерфейс задачей которого является хранение сведений о песне.
 * Песня(трек) воспроизводимый из приложения.
 *
 */
public interface ISong extends IPlayable {

    @Override
    String getName();

    IRadioStation getStation();

    Date getCreatedDate();

    Long getDuration();

    void setDuration(Long duration);

    File getFile();

    void setFile(File file);
}
