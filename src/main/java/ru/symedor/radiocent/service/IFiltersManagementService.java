/*
 * Contract for storing and reading genre and country filters, either as whole lists or one at a
 * time by integer id, and for reopening the database from a Context.
 */
package ru.symedor.radiocent.service;

import android.content.Context;

import java.util.List;

import ru.symedor.radiocent.domain.IFilter;

public interface IFiltersManagementService {
    void reconnectToBase(Context context);

    IFilter getGenreById(int id);

    IFilter getCountryById(int id);

    void saveAllGenries(List<IFilter> filers);

    void saveAllCountries(List<IFilter> filers);

    List<IFilter> getGenries();

    List<IFilter> getCountries();
}
