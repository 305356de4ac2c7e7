/*
 * Hands out distinct items and lets each one be retried a limited number of times; every method is
 * synchronized. Fresh items and retries sit in separate sets, and a per-item counter, raised by
 * getNext, decides whether repeat accepts an item again.
 */
package ru.obnolio.utilcommons.queue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Queue<I> implements IQueue<I> {

    private Set<I> queue;
    private Set<I> postQueue;
    private Map<I,Integer> attempts;
    private int maxAttempt;

    public Queue(int maxAttempt){
        this.maxAttempt = maxAttempt;
        queue = new HashSet<I>();
        postQueue = new HashSet<I>();
        attempts = new HashMap<I, Integer>();
    }

    @Override
    public synchronized void addToQueue(I item) {
        // An item that is already waiting, fresh or retried, is ignored, so its counter is not
        // reset.
        if (!queue.contains(item) && !postQueue.contains(item)) {
            queue.add(item);
            attempts.put(item,0);
        }
    }

    @Override
    public synchronized boolean exist(I item) {
        return queue.contains(item) || postQueue.contains(item);
    }

    @Override
    public synchronized I getNext() {
        I result = null;
        // Retries move back only once no fresh item is left. HashSet order makes the pick
        // arbitrary, and null comes back when both sets are empty.
        if (!queue.isEmpty()){
            result = queue.iterator().next();
            queue.remove(result);
        } else if (!postQueue.isEmpty()){
            queue.addAll(postQueue);
            postQueue.clear();
            result = queue.iterator().next();
            queue.remove(result);
        }
        if (result != null) {
            Integer attempt = attempts.get(result);
            if (attempt == null) {
                attempts.put(result,1);
            } else if (attempt > maxAttempt) {
                attempts.remove(result);
                result = getNext();
            } else {
                attempts.remove(result);
                attempts.put(result,++attempt);
            }
        }
        return result;
    }

    @Override
    public synchronized void removeFromQueue(I item) {
        queue.remove(item);
        postQueue.remove(item);
    }

    @Override
    public synchronized boolean repeat(I item) {
        boolean result = false;
        // Only an item that was already handed out fewer than maxAttempt times qualifies. With
        // maxAttempt 3, getNext hands it out at counts 1, 2 and 3, and after that repeat returns
        // false.
        if (!postQueue.contains(item) &&
                (attempts.get(item) != null) &&
                (attempts.get(item) < maxAttempt)) {
            postQueue.add(item);
            result = true;
        }
        return result;
    }
}
