package ru.symedor.radiocent.impl.utils;

/**
 * Class StorageType
 */
public enum StorageType {
    /** The INTERNAL. */
    INTERNAL, EXTERNAL
}
