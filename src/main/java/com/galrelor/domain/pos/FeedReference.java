package com.galrelor.domain.pos;

/**
 * Reference to a catalog search that was created; its Id fetches the results.
 */
public class FeedReference {
    /**
     * The results of the search are fetched later by this id.
     */
    public String Id;
}
