/*
 * Two kinds of load: station histories, or the country and genre filters together.
 */
package ru.symedor.radiocent.view;

public enum LoadType {
    HISTORIES,
    COUNTRY_AND_GENRES
}
