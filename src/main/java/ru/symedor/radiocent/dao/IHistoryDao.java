package ru.symedor.radiocent.dao;

import java.util.Date;
import java.util.List;

import ru.symedor.radiocent.domain.IRadioStation;
import ru.symedor.radiocent.impl.domain.HistoryRadio;

/**
* Интерфейс для объектов который
* сохраняют историю прослушиваемых радиостанций
 */
public interface IHistoryDao extends IDao<IRadioStation> {

    long save(IRadioStation radioStation, Date date);

    List<HistoryRadio> getAllHitories();

}
