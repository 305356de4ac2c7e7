package ru.symedor.radiocent.dao;

import java.util.List;

import ru.symedor.radiocent.domain.IFilter;

/**
 * Интерфейс описывающий методы работы со списком стран(countries)
 */
public interface ICountryDao extends IDao<IFilter> {

    List<IFilter> getAll(String search, Integer genreId);

    IFilter getById(int id);

    void saveAll(final List<IFilter> dtos);
}
