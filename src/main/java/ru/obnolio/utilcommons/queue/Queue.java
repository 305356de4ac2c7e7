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
    public synchronized void addToQueue(I obj) {
        if (!queue.contains(obj) && !postQueue.contains(obj)) {
            queue.add(obj);
            attempts.put(obj,0);
        }
    }

    @Override
    public synchronized boolean exist(I obj) {
        return queue.contains(obj) || postQueue.contains(obj);
    }

    @Override
    public synchronized I getNext() {
        I result = null;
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
    public synchronized void removeFromQueue(I obj) {
        queue.remove(obj);
        postQueue.remove(obj);
    }

    @Override
    public synchronized boolean repeat(I obj) {
        boolean result = false;
        if (!postQueue.contains(obj) &&
                (attempts.get(obj) != null) &&
                (attempts.get(obj) < maxAttempt)) {
            postQueue.add(obj);
            result = true;
        }
        return result;
    }
}
