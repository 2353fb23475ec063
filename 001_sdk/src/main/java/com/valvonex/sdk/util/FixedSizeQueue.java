package com.valvonex.sdk.util;

/**
 * A ring buffer of capacity maxSize. When it is full, add() drops the oldest item.
 */
public class FixedSizeQueue<T> {

    private T[] data       = null;
    private int startIndex = 0;
    private int size       = 0;

    public FixedSizeQueue(int maxSize) {
        // No known way to create a generic array.  Just create an object and cast.
        this.data = (T[]) new Object[maxSize];
    }

    /**
     * Example: with capacity 3, full, and startIndex 0, the index wraps to 0. remove() then moves
     * startIndex to 1, and the new item lands in slot 0 as the newest.
     */
    public void add(T item) {

        // data is assigned only in the constructor, so it serves as a stable lock.
        synchronized (data) {
            int index;
            if (size == 0) {
                index = startIndex;
            } else {

                index = getIndex(startIndex + size);
            }

            size++;
            if (size > data.length) remove();
            data[index] = item;
        }
    }


    // Removes one item from the head of the queue and returns it.
    public T remove() {
        synchronized (data) {
            if (size == 0) return null;
            T returnVal = data[startIndex];
            startIndex = getIndex(startIndex+1);
            size--;
            return returnVal;
        }
    }

    // Returns how many items are in the queue.
    public int size() {
        synchronized (data) {
            return size;
        }
    }


    // Returns an item without removing it.  Use i=0 to get the oldest item, and i=size()-1 to get the most recently added one.
    public T getFromHead(int i) {
        synchronized (data) {
            return i >= size ? null : data[getIndex(startIndex + i)];
        }
    }


    // Returns an item without removing it.  Use i=0 to get the most recently added item, and i=size()-1 to get the oldest one.
    public T getFromTail(int i) {
        synchronized (data) {
            return i >= size ? null : data[getIndex(startIndex + size - 1 - i)];
        }
    }

    /**
     * Wraps by one length only. Callers keep indexes below twice the capacity, since startIndex is
     * less than the length and offsets are at most size.
     */
    private int getIndex(int index) {
        if (index >= data.length) {
            return index - data.length;
        } else if (index < 0) {
            return index + data.length;
        } else {
            return index;
        }
    }

}
