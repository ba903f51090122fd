package com.galrelor.domain.pos;

/**
 * A message of a catalog search, for example Code "RequestPending" while the search runs.
 */
public class CatalogErrorResponse {
    /**
     * A Code such as "RequestPending" means ask again, not that the search failed.
     */
    public String Code;
    public String Message;
}
