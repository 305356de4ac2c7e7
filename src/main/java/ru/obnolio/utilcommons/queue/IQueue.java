package ru.obnolio.utilcommons.queue;

public interface IQueue<I>{

    void addToQueue(I obj);
    boolean exist(I obj);
    I getNext();
    void removeFromQueue(I obj);
    boolean repeat(I obj);
}
