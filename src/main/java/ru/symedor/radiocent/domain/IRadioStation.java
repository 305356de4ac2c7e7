package ru.symedor.radiocent.domain;

/**
 * Интерфейс задачей которого является хранение сведений о радиостанции.
 *
 */
public interface IRadioStation extends IDomainObject<String>, IPlayable {

    String getUrl();

    void setUrl(String url);

    String getGenreName();

    Integer getCountryId();

    String getCountryName();

    Integer getGenreId();
}
