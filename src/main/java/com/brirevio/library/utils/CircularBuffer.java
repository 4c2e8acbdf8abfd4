package com.brirevio.library.utils;

/**
 * A fixed ring of slots between one writer (the decode thread) and one reader (the feed
 * thread). write() blocks while all slots are full, take() while all are empty; poison() queues
 * the end-of-stream marker, after which writes are refused until init().
 */
public class CircularBuffer {

    private final Bytes[] slots;
    private final int slotBytes;
    private int head;
    private int count;
    private boolean poisoned;
    /** The slot the reader holds until its next take(), kept out of the ring meanwhile. */
    private Bytes spare;

    public CircularBuffer(int depth, int slotBytes) {
        this.slots = new Bytes[depth];
        this.slotBytes = slotBytes;
        for (int i = 0; i < depth; i++) {
            slots[i] = new Bytes(slotBytes);
        }
        spare = new Bytes(slotBytes);
    }

    /**
     * Empties the ring and lifts the poison, ready for a new stream.
     */
    public synchronized void init() {
        head = 0;
        count = 0;
        poisoned = false;
        for (int i = 0; i < slots.length; i++) {
            // The poison marker's array is empty, so a full-size slot takes its place before the
            // ring is reused.
            if (slots[i].isPoison()) {
                slots[i] = new Bytes(slotBytes);
            }
        }
        notifyAll();
    }

    /**
     * Copies size bytes into as many slots as they need, waiting for free ones.
     * @return bytes written, fewer when interrupted or poisoned meanwhile, or -1 after poison
     */
    public synchronized int write(byte[] data, int size) {
        if (poisoned) return -1;
        int written = 0;
        while (written < size) {
            // Poison also ends the wait, so a writer blocked on a full ring is released.
            while (count == slots.length && !poisoned) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller, and the bytes already queued
                    // stay queued.
                    Thread.currentThread().interrupt();
                    return written;
                }
            }
            if (poisoned) return written;
            // Writes go to the slot after the last queued one. For example, with depth 4, head 3
            // and count 2, that is slot 1.
            Bytes slot = slots[(head + count) % slots.length];
            // Data is split across slots. With slotBytes 1024, a 2500-byte write fills three slots
            // of 1024, 1024 and 452 bytes.
            int n = Math.min(slotBytes, size - written);
            System.arraycopy(data, written, slot.data, 0, n);
            slot.size = n;
            count++;
            written += n;
            notifyAll();
        }
        return written;
    }

    /**
     * Waits for the oldest slot and returns it. The slot stays the reader's until it takes
     * again; only then can a write reuse it.
     */
    public synchronized Bytes take() throws InterruptedException {
        while (count == 0) {
            wait();
        }
        Bytes slot = slots[head];
        if (slot.isPoison()) {
            // The empty poison array is not recycled into the ring, and spare is left unchanged.
            slots[head] = new Bytes(slotBytes);
        } else {
            // The handed-out slot is swapped with the one the reader returned last time. A writer
            // therefore never overwrites bytes the reader still holds.
            slots[head] = spare;
            spare = slot;
        }
        head = (head + 1) % slots.length;
        count--;
        notifyAll();
        return slot;
    }

    /**
     * Queues the end-of-stream marker behind the data already written.
     * @return false if the buffer was already poisoned
     */
    public synchronized boolean poison() {
        if (poisoned) return false;
        // The marker needs a free slot of its own, so this waits while the ring is full.
        while (count == slots.length) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        slots[(head + count) % slots.length] = Bytes.poison();
        count++;
        poisoned = true;
        notifyAll();
        return true;
    }

    /**
     * Number of queued slots, the poison marker included.
     */
    public synchronized int size() {
        return count;
    }
}
