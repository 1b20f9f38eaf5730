package com.talvario.drivewell.types;

import java.util.List;

/**
 * One page of a v1 API list response.
 */
public class ResultSegment<T> {
    public int count;
    public String next;
    public String previous;
    public List<T> results;
}
