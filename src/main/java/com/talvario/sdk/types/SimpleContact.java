/*
 * Holds a contact's display name, lookup key, email list and phone list, plus a home city that is
 * never null after construction. Equality and hashing both use only the first email, so two
 * contacts with different names but the same first address compare equal and share a hash code.
 */
package com.talvario.sdk.types;

import java.util.List;

@Deprecated
public class SimpleContact {
    public final String displayName;
    public final String lookupKey;
    public final List<String> emails;
    public final List<PhoneNumber> phones;
    public final String homeCity;

    public SimpleContact(String displayName, String lookupKey, List<String> emails, List<PhoneNumber> phones) {
        this.displayName = displayName;
        this.lookupKey = lookupKey;
        this.emails = emails;
        this.phones = phones;
        // The four-argument form stores an empty home city rather than null, as the five-argument
        // form does for a null argument.
        homeCity = "";
    }

    public SimpleContact(String displayName, String lookupKey, List<String> emails, List<PhoneNumber> phones, String homeCity) {
        this.displayName = displayName;
        this.lookupKey = lookupKey;
        this.emails = emails;
        this.phones = phones;
        this.homeCity = homeCity == null ? "" : homeCity;
    }

    @Override
    public boolean equals(final Object o) {
        if (o != null) {
            // we're assuming there can't be two contacts with the same email. Not a great assumption,
            // but for the moment it works.
            SimpleContact that = (SimpleContact) o;
            if (that.emails.size() >= 1) {
                // Only the first email of each side is compared; later emails, names, phones and
                // lookup keys play no part.
                if (that.emails.get(0).equals(emails.get(0))) return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return emails.get(0).hashCode();
    }

    @Override
    public String toString() {
        // Each email and phone number gets a leading space, so emails a@x and b@y with no phones
        // print as "[Name: a@x b@y : key]".
        String emailString = "";
        if (emails != null && emails.size() != 0) {
            for (String email : emails)
                emailString += " " + email;
        }
        String phoneString = "";
        if (phones != null && phones.size() != 0) {
            for (PhoneNumber phone : phones)
                phoneString += " " + phone.number;
        }
        return "[" 
                + displayName + ":" 
                + emailString + phoneString + " : " 
                + lookupKey 
                + "]";
    }
}
