package com.zalrilor.onehundredpicsquiz;

/**
 * An imported pack. An id of 0 stands for a pack that is not imported.
 */
public class QuizPack {
    int id;

    public int getId() {
        return id;
    }
}
