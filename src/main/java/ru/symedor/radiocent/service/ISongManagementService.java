package ru.symedor.radiocent.service;

import java.util.List;

import ru.symedor.radiocent.domain.IPlayable;
import ru.symedor.radiocent.domain.ISong;

public interface ISongManagementService {

    /**
     * Save song from player service
     * @param song - download song,whici will be save
     * @return true - save sign, false - save error sign
     */
    boolean saveSong(ISong song);

    /**
     * renamed song file
     * @param song - renamed file
     * @param newSongName - new file name
     */
    void renameSong(ISong song, String newSongName);

    /**
     * song file existence validation
     * @param song - validation file
     * @return true - sign of the existence of file, false - sing not existence of file
     */
    boolean songIsValid(ISong song);

    /**
     * delete song from disc
     * @param song
     */
    void delete(ISong song);

    void deleteAll();

    IPlayable getAlarmSong();

    List<ISong> getAllSongs();

    void setValidLengthSong(int valigLengthSong);
    ISong getNextSong(ISong lastSong);
}
