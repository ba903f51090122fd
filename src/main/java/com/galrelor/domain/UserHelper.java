package com.galrelor.domain;

import com.galrelor.connect.utils.time.DateFormatUtils;
import com.weldaza.fma.model.Client;

public class UserHelper {

    /**
     * Builds the Connect user from a studio client's details. The account fields (id, username,
     * verification, profile image) are kept from the current user; without one, the client's email
     * is the username.
     */
    public static User userFromClient(Client client, User currentUser) {
        // client must not be null. A missing birth date stays null rather than being formatted.
        String birthDate = client.getBirthDate() != null ? DateFormatUtils.ISO_DATETIME_FORMAT.format(client.getBirthDate()) : null;
        // Without a current user, the id is 0 and the account is unverified. Boolean.parseBoolean
        // gives true only for "true" in any letter case, so null or any other text means no email
        // opt-in.
        return new User(currentUser != null ? currentUser.getId() : 0,
                currentUser != null ? currentUser.getUsername() : client.getEmail(),
                null,
                client.getFirstName(),
                client.getLastName(),
                client.getAddressLine1(),
                client.getCity(),
                client.getState(),
                client.getPostalCode(),
                client.getGender(),
                birthDate,
                client.getMobilePhone(),
                client.getCountry(),
                currentUser != null && currentUser.isVerified(),
                Boolean.parseBoolean(client.getEmailOptIn()),
                currentUser != null ? currentUser.profileImageUrl : null);
    }
}
