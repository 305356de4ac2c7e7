package ru.symedor.radiocent.dao;

import java.io.Serializable;
import java.util.List;

/**
 * Базовый интерфейс для работы с данными. Обобщение для  IBookmarkDao,
 * ICountryDao, IGenreDao, IHistoryDao, IRadioStationDao.
 *
 */
public interface IDao<I extends Serializable> {

    /**
     * Устанавливает связь с БД
     */
    void setUp();

    void closeConnection();
    /**
     * Добавляет объект в базу данных
     */
    long save(I object);

    /**
     * Удаляет объект из базы данных
     */
    void delete(I object);

    /**
     * Удаляет все объекты из базы данных
     */
    void deleteAll();

    /**
     * Получает список всех объектов
     */
    List<I> getAll();

    /**
     * Прекращает транзакцию
     */
    void rollbackTransaction();

    /**
     * Открывает транзакцию
     */
    void openTransaction();

    /**
     * Подтверждает транзакцию
     */
    void closeSuccessTransaction();

    long update(I t);

}
