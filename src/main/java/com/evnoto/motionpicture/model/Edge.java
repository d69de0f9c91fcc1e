package com.evnoto.motionpicture.model;

/**
 * A side of a tile, between two handles.
 */
public class Edge {
    public final Handle start;
    public final Handle end;

    public Edge(Handle start, Handle end) {
        this.start = start;
        this.end = end;
    }
}
