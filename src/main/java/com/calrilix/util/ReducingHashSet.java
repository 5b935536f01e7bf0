/*
 * A HashSet with a soft cap: once add finds the set at capacity, it waits briefly, then removes a
 * random part of the entries before adding. The reducing flag makes the next add re-check the
 * size, and the flag clears itself once the set is under the cap.
 */
package com.calrilix.util;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

/**
 * HashSet that randomly drops about 30% of its entries once it reaches its capacity.
 */
public class ReducingHashSet<E> extends HashSet<E> {

    private Logger log = LogManager.getLogger(ReducingHashSet.class);
    private final int capacity;
    private boolean reducing = false;

    public ReducingHashSet(int capacity) {
        super(capacity);
        this.capacity = capacity;

    }

    // Synchronized, so no add runs while a reduction iterates and removes entries.
    @Override
    public synchronized boolean add(E e) {
        // The non-short-circuit | checks both conditions.
        if (size() >= capacity | reducing) {
            synchronized (this) {
                if (size() >= capacity){
                    reducing = true;
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    long time = System.nanoTime();
                    Iterator it = this.iterator();
                    // Each entry is removed when a random number below capacity falls under n,
                    // about 30% odds; with capacity 1000, n is 300, so roughly 300 of 1000 entries
                    // go, though the exact count varies.
                    int n = (int) (capacity * 0.3f);
                    Random rand = new Random();
                    while (it.hasNext()) {
                        it.next();
                        if (rand.nextInt(capacity) < n) {
                            it.remove();
                        }
                    }
                    time = (System.nanoTime() - time) / 1000000;
                    log.debug("reduce use time:" + time + "ms size:" + size());
                }else{
                    // Reached when an earlier reduction left reducing set but the set is now under
                    // capacity; clearing the flag returns add to the fast path.
                    reducing = false;
                }
            }
        }
        // Runs after any reduction, so the element just added is never among those removed.
        return super.add(e);
    }

}
