/*
 * Gathers login identifiers under fixed keys for InsiderUser.login to copy; adding the same kind
 * again replaces the earlier value.
 */
package com.pelteno.insider;

import java.util.HashMap;
import java.util.Map;

public class InsiderIdentifiers {
    private final Map<String, String> identifiers = new HashMap<>();

    public void addEmail(String email) {
        identifiers.put("email", email);
    }

    public void addPhoneNumber(String phoneNumber) {
        identifiers.put("phone_number", phoneNumber);
    }

    public void addUserID(String userID) {
        identifiers.put("uuid", userID);
    }

    Map<String, String> getIdentifiers() {
        return identifiers;
    }
}
