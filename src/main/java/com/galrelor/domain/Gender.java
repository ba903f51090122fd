package com.galrelor.domain;

import android.support.annotation.StringRes;

import com.weldaza.fma.R;

/**
 * Genders offered when creating an account: the value sent to the API and the text shown.
 */
public enum Gender {
    /**
     * The API string is fixed per constant, so renaming a constant does not change what is sent.
     * The text shown comes from resources.
     */
    Male("Male", R.string.gender_male),
    Female("Female", R.string.gender_female);

    private final String apiString;
    private final int displayResource;

    Gender(String apiString, @StringRes int displayResource) {
        this.apiString = apiString;
        this.displayResource = displayResource;
    }

    public String getApiString() {
        return apiString;
    }

    @StringRes
    public int getDisplayResource() {
        return displayResource;
    }
}
