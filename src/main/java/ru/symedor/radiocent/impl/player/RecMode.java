/*
 * Recording modes; set_rec_mode broadcasts pass one by its constant name.
 */
package ru.symedor.radiocent.impl.player;

public enum RecMode {
    REC_ONCE_SONG,
    REC_ALL_SONG,
    REC_STREAM
}
