package com.galrelor.domain;

import java.util.Map;

/**
 * For each catalog item (product) id, the appointment type ids it pays for.
 */
public class ProductIdToApptTypeIdsResponse {
    /**
     * Gson parses the JSON object's text keys into Integer, so every key must be numeric.
     */
    public Map<Integer, int[]> ProductIdToAppointmentTypeIds;
}
