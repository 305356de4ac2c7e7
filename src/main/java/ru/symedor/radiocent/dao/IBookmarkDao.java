package ru.symedor.radiocent.dao;

import ru.symedor.radiocent.domain.IRadioStation;

/**
* Интерфейс для работы с закладками радиостанций
 */

public interface IBookmarkDao extends IDao<IRadioStation> {

    IRadioStation getByRadioStation(IRadioStation target);

}
