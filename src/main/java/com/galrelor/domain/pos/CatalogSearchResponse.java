/*
 * Holds one page of catalog search results; requestPending reports whether any message carries the
 * code RequestPending, in any letter case.
 */
package com.galrelor.domain.pos;

public class CatalogSearchResponse {
    public int Count;
    public CatalogItem[] Items;
    public CatalogErrorResponse[] Messages;
    public String NextPageLink;

    public boolean requestPending() {
        if (Messages != null && Messages.length > 0) {
            for (CatalogErrorResponse response : Messages) {
                if (response.Code.equalsIgnoreCase("RequestPending")) return true;
            }
        }

        return false;
    }
}
