package ru.symedor.radiocent.dao;

import android.database.Cursor;

import java.util.List;

import ru.symedor.radiocent.domain.IRadioStation;

/**
 * Интерфейс для работы с сущностью RadioStation.
 *
 */

public interface IRadioStationDao extends IDao<IRadioStation> {
    /**
     * Получение списка станций, которые удовлетворяют определенным фильтрам.
     *
     * @return Список станций
     */
    List<IRadioStation> getStations(String query);

    void save(List<IRadioStation> stations);

	Cursor getStationsCursor(String query);

    IRadioStation getStationByNativeId(int id);

    IRadioStation getStationById(String stationId);

    long update(List<String> radioIds);

    int getMinStationId();

    int getMaxStationId();

    int getCountStation(String like);
}
