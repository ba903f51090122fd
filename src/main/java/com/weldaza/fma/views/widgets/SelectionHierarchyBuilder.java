/*
 * Groups gyms by country and then by state in case-insensitive TreeMaps. It then turns the maps
 * into nested SelectionItems: countries holding states, and states holding studio items sorted by
 * studio name, each carrying its Gym. A null country, state or studio is compared as "", so it
 * sorts first.
 */
package com.weldaza.fma.views.widgets;

import com.weldaza.fma.model.Gym;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the country / state / studio tree that the chained location spinners show. Each level is
 * sorted by name; a studio entry is tagged with its Gym.
 */
public class SelectionHierarchyBuilder {

    /**
     * Only the static builder is used; no instances.
     */
    private SelectionHierarchyBuilder() {
    }

    public static List<SelectionItem> buildSelectionHierarchy(List<Gym> gyms) {
        // With CASE_INSENSITIVE_ORDER, "US" and "us" share one key. Because put runs only when the
        // key is absent, the key kept is the first spelling seen.
        Map<String, Map<String, List<Gym>>> countries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // A null gym list gives an empty result.
        if (gyms != null) {
            for (Gym gym : gyms) {
                // nonNull turns a missing country or state into the key "", which sorts before
                // every other name.
                String country = nonNull(gym.getCountry());
                String state = nonNull(gym.getState());
                Map<String, List<Gym>> states = countries.get(country);
                if (states == null) {
                    states = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    countries.put(country, states);
                }
                List<Gym> stateGyms = states.get(state);
                if (stateGyms == null) {
                    stateGyms = new ArrayList<>();
                    states.put(state, stateGyms);
                }
                stateGyms.add(gym);
            }
        }

        List<SelectionItem> countryItems = new ArrayList<>();
        for (Map.Entry<String, Map<String, List<Gym>>> country : countries.entrySet()) {
            List<SelectionItem> stateItems = new ArrayList<>();
            for (Map.Entry<String, List<Gym>> state : country.getValue().entrySet()) {
                List<Gym> stateGyms = state.getValue();
                // Sorts in place the lists this method created, not the caller's list.
                Collections.sort(stateGyms, new Comparator<Gym>() {
                    @Override
                    public int compare(Gym lhs, Gym rhs) {
                        return nonNull(lhs.getStudio()).compareToIgnoreCase(nonNull(rhs.getStudio()));
                    }
                });
                List<SelectionItem> studioItems = new ArrayList<>();
                for (Gym gym : stateGyms) {
                    // The item's name is the raw studio, which may be null even though it sorted
                    // as "". The null third argument marks a studio as having no child list.
                    studioItems.add(new SelectionItem(gym.getStudio(), gym, null));
                }
                // Example: gyms (US, CA, "B"), (us, CA, "a") and (US, NY, "C") give one "US"
                // country with states CA [a, B] and NY [C].
                stateItems.add(new SelectionItem(state.getKey(), null, studioItems));
            }
            countryItems.add(new SelectionItem(country.getKey(), null, stateItems));
        }
        return countryItems;
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }
}
