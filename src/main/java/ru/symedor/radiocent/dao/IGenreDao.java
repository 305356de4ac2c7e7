package ru.symedor.radiocent.dao;

import java.util.List;

import ru.symedor.radiocent.domain.IFilter;

/**
 * Интерфейс описывающий методы работы со списком жанров(genre)
 */
public interface IGenreDao extends IDao<IFilter>{

    List<IFilter> getAll(String search, Integer countryId);

    IFilter getById(int id);

    void saveAll(final List<IFilter> dtos);
}
