/*
 * Reply of the API carrying an array of appointment types.
 */
package com.galrelor.domain.apiModels;

import com.galrelor.domain.AppointmentType;

public class AppointmentTypesResponse {
    public AppointmentType[] AppointmentTypes;
}
