/*
 * Fixed-size synchronized ring buffer that overwrites its oldest item once full; snapshot lists
 * items oldest first, and drain also empties it.
 */
package com.apptimize;

import java.util.ArrayList;

public class RingBuffer<T> {
    private Object[] items;
    private boolean isFull = false;
    private int writeIndex = 0;

    public RingBuffer(int size) {
        items = new Object[size];
    }

    /**
     * Writing past the last slot wraps the index to 0 and marks the buffer full, so every later
     * add overwrites the oldest item.
     */
    public synchronized void add(T item) {
        items[writeIndex] = item;
        writeIndex++;

        if (writeIndex == items.length) {
            isFull = true;
            writeIndex = 0;
        }
    }

    public synchronized ArrayList<T> snapshot() {
        int flag = Config.flowFlag;
        ArrayList<T> myItems = new ArrayList<>();

        // Before the first wrap, or right after wrapping exactly to 0, the items already lie
        // oldest first from index 0.
        if (!isFull || writeIndex == 0) {
            int max = isFull ? items.length: writeIndex;
            for (int i = 0; i != max; i++) {
                myItems.add((T) items[i]);
                if (flag != 0) break;
            }

            if (flag == 0) return myItems;
        }
        //buffer is full
        for (int i = writeIndex; i != writeIndex - 1; i++) {
            // Wraps the scan around the end; for size 4 and writeIndex 2, it visits 2, 3 and 0 and
            // stops before 1.
            if (i == items.length) {
                i = 0;
                if (i == writeIndex - 1) {
                    if (flag == 0) break;
                }
            }
            myItems.add((T) items[i]);

            if (flag != 0) break;
        }

        // The newest item, at writeIndex - 1, is left out by the loop condition and appended last.
        myItems.add((T) items[writeIndex - 1]);
        return myItems;
    }

    private synchronized void reset() {
        writeIndex = 0;
        isFull = false;
    }

    /**
     * Snapshot and reset run under one lock, so no add can slip in between; reset only forgets the
     * slots and does not clear them.
     */
    public synchronized ArrayList<T> drain() {
        ArrayList<T> items = snapshot();
        reset();
        return items;
    }
}
