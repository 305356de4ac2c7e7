/*
 * Contract for a work queue of distinct items with bounded retries.
 */
package ru.obnolio.utilcommons.queue;

public interface IQueue<I>{

    void addToQueue(I item);
    boolean exist(I item);
    I getNext();
    void removeFromQueue(I item);
    boolean repeat(I item);
}
