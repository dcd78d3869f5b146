package com.fenlatro.mobile.tripjournal.model;

import com.fenlatro.mobile.tripjournal.emailexport.contacts.ContactType;

import java.util.ArrayList;
import java.util.List;

/**
 * An e-mail recipient and the trips it was used for. Contacts are equal when their ids are.
 */
public class Contact {

    private int id;
    private String firstName;
    private String lastName;
    private String email;
    private String displayName;
    private ContactType type = ContactType.ADDRESS_BOOK;
    private List<Integer> tripIds = new ArrayList<Integer>();
    private int contactPhoneId;
    private int currentTripId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public ContactType getType() {
        return type;
    }

    public void setType(ContactType type) {
        this.type = type;
    }

    /**
     * Ids of the trips the contact was used for; the list may be changed.
     */
    public List<Integer> getTripIds() {
        return tripIds;
    }

    public void setTripIds(List<Integer> tripIds) {
        this.tripIds = tripIds;
    }

    /**
     * Id of the contact in the phone's address book.
     */
    public int getContactPhoneId() {
        return contactPhoneId;
    }

    public void setContactPhoneId(int contactPhoneId) {
        this.contactPhoneId = contactPhoneId;
    }

    /**
     * A trip to add to the trip ids when the contact is saved, 0 for none.
     */
    public int getCurrentTripId() {
        return currentTripId;
    }

    public void setCurrentTripId(int currentTripId) {
        this.currentTripId = currentTripId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Contact && ((Contact) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
