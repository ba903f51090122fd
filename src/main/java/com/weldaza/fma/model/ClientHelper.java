package com.weldaza.fma.model;

import com.galrelor.domain.User;

/**
 * Helpers that fill a studio {@link Client} from the signed-in {@link User} of the studio software.
 */
public class ClientHelper {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private ClientHelper() {
    }

    /**
     * Copies the user's profile into the client: name, e-mail (the user name), address, city,
     * state, postal code, country and mobile phone. The user's values replace the client's even
     * when they are null or empty. A client with no e-mail opt-in choice gets "false", the value
     * the create account form starts with; with a null user only that default is applied.
     *
     * @return the given client
     */
    public static Client updateClient(Client client, User user) {
        // A null user leaves every profile field of the client untouched.
        if (user != null) {
            client.setFirstName(user.getFirstname());
            client.setLastName(user.getLastname());
            // The user name is the e-mail address, so it fills the client's e-mail.
            client.setEmail(user.getUsername());
            client.setAddressLine1(user.getAddress());
            client.setCity(user.getCity());
            client.setState(user.getState());
            client.setPostalCode(user.getZip());
            client.setCountry(user.getCountry());
            client.setMobilePhone(user.getMobilePhone());
        }

        // Only a missing choice gets the default, so an existing "true" is kept. The client must
        // not be null, because this runs even without a user.
        if (client.getEmailOptIn() == null) {
            client.setEmailOptIn(Boolean.FALSE.toString());
        }
        return client;
    }
}
