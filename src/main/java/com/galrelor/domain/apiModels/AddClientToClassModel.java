package com.galrelor.domain.apiModels;

/**
 * Body of a booking (class, waitlist or enrollment) for the signed-in user.
 */
public class AddClientToClassModel {
    /**
     * Field names are the JSON keys of the body, so keep the capitalized spelling.
     */
    public long ClassId;

    public AddClientToClassModel(long classId) {
        ClassId = classId;
    }
}
