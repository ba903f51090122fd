/*
 * Carries a studio client's profile, address, phones, emergency contact, home location, stored
 * card, account balance, and the action code and messages reported for the client. Every field is
 * read and written through plain getters and setters. isActionFailed reads only the action code.
 * setClient overwrites all the fields at once from another client. The class is Serializable, so
 * the home location and card objects must be too.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A client (member) of the studio. Stored through ObjectSerializer by CredentialsManager.
 */
public class Client implements Serializable {
    /**
     * Serialized clients read back only while this id matches, so it must stay fixed when fields
     * change compatibly.
     */
    private static final long serialVersionUID = 314215628614718L;

    /**
     * The id is a String, unlike the Integer ids of ClassSchedule and ClassDescription.
     */
    private String id;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    private String emailOptIn;
    private String gender;
    /**
     * A mutable Date stored and returned by reference, and shared, not copied, by setClient.
     */
    private Date birthDate;
    private String addressLine1;
    private String city;
    private String state;
    private String postalCode;
    private String country;
    private String mobilePhone;
    private String homePhone;
    private String workPhone;
    private String referredBy;
    private String emergencyContactInfoName;
    private String emergencyContactInfoPhone;
    private String emergencyContactInfoRelationship;
    /**
     * Boxed Boolean: null means no value was set, so unboxing it needs a null check.
     */
    private Boolean liabilityRelease;
    private Location homeLocation;
    private ClientCreditCard clientCreditCard;
    /**
     * Primitive double, so it reads 0 when never set and cannot mark a missing balance.
     */
    private double accountBalance;
    /**
     * Action code reported for this client; isActionFailed compares it with
     * ClassData.ACTION_CODE_FAILED.
     */
    private String action;
    /**
     * May be null; setMessages stores the given list itself, not a copy.
     */
    private List<String> messages;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmailOptIn() {
        return emailOptIn;
    }

    public void setEmailOptIn(String emailOptIn) {
        this.emailOptIn = emailOptIn;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public String getReferredBy() {
        return referredBy;
    }

    public void setReferredBy(String referredBy) {
        this.referredBy = referredBy;
    }

    public String getEmergencyContactInfoName() {
        return emergencyContactInfoName;
    }

    public void setEmergencyContactInfoName(String emergencyContactInfoName) {
        this.emergencyContactInfoName = emergencyContactInfoName;
    }

    public String getEmergencyContactInfoPhone() {
        return emergencyContactInfoPhone;
    }

    public void setEmergencyContactInfoPhone(String emergencyContactInfoPhone) {
        this.emergencyContactInfoPhone = emergencyContactInfoPhone;
    }

    public String getEmergencyContactInfoRelationship() {
        return emergencyContactInfoRelationship;
    }

    public void setEmergencyContactInfoRelationship(String emergencyContactInfoRelationship) {
        this.emergencyContactInfoRelationship = emergencyContactInfoRelationship;
    }

    public Boolean getLiabilityRelease() {
        return liabilityRelease;
    }

    public void setLiabilityRelease(Boolean liabilityRelease) {
        this.liabilityRelease = liabilityRelease;
    }

    public Location getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(Location homeLocation) {
        this.homeLocation = homeLocation;
    }

    public ClientCreditCard getClientCreditCard() {
        return clientCreditCard;
    }

    public void setClientCreditCard(ClientCreditCard clientCreditCard) {
        this.clientCreditCard = clientCreditCard;
    }

    public double getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(double accountBalance) {
        this.accountBalance = accountBalance;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    /**
     * True when the server reported the failed action code for this client, for example after a
     * booking that was refused; see ClassData#ACTION_CODE_FAILED.
     */
    public boolean isActionFailed() {
        // With the constant as the receiver of equals, a null action is passed as an argument
        // rather than dereferenced.
        return ClassData.ACTION_CODE_FAILED.equals(action);
    }

    /**
     * Copies every property of the given client into this one, so holders of this instance see
     * the new values.
     */
    public void setClient(Client client) {
        // The argument must not be null: this first getter call would throw NullPointerException
        // before any field changes. The id is overwritten too, so this instance takes the other
        // client's identity.
        this.id = client.getId();
        this.firstName = client.getFirstName();
        this.middleName = client.getMiddleName();
        this.lastName = client.getLastName();
        this.email = client.getEmail();
        this.emailOptIn = client.getEmailOptIn();
        this.gender = client.getGender();
        // birthDate, homeLocation, clientCreditCard and messages are copied by reference, so
        // afterwards both clients share those objects and a change made through one shows in the
        // other.
        this.birthDate = client.getBirthDate();
        this.addressLine1 = client.getAddressLine1();
        this.city = client.getCity();
        this.state = client.getState();
        this.postalCode = client.getPostalCode();
        this.country = client.getCountry();
        this.mobilePhone = client.getMobilePhone();
        this.homePhone = client.getHomePhone();
        this.workPhone = client.getWorkPhone();
        this.referredBy = client.getReferredBy();
        this.emergencyContactInfoName = client.getEmergencyContactInfoName();
        this.emergencyContactInfoPhone = client.getEmergencyContactInfoPhone();
        this.emergencyContactInfoRelationship = client.getEmergencyContactInfoRelationship();
        this.liabilityRelease = client.getLiabilityRelease();
        this.homeLocation = client.getHomeLocation();
        this.clientCreditCard = client.getClientCreditCard();
        // A primitive copied by value; a later change on either client does not affect the other.
        this.accountBalance = client.getAccountBalance();
        // action and messages are copied as well, so isActionFailed on this client then gives the
        // same answer as on the argument.
        this.action = client.getAction();
        this.messages = client.getMessages();
    }
}
