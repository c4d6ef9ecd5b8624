/*
 * Every setter and login goes through put. put writes one detail to the shared InsiderModel and
 * records the key only when that write succeeds. logout walks the recorded keys and removes each
 * from the model.
 */
package com.pelteno.insider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The app's current user. Each value goes into the session payload's attributes; logout removes
 * every attribute that was set through this user.
 */
public class InsiderUser {
    private final InsiderModel model;
    /**
     * A set, so a key set several times is recorded and removed once.
     */
    private final Set<String> userKeys = new HashSet<>();

    InsiderUser(InsiderModel model) {
        this.model = model;
    }

    private void put(String key, Object value) {
        try {
            model.putDetails(key, value);
            // Added only after putDetails returns, so a failed write is never removed on logout.
            userKeys.add(key);
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }

    public void setAge(int age) {
        put("age", age);
    }

    public void setBirthday(Date birthday) {
        // Formatted as yyyy-MM-dd with the US locale, so the digits are ASCII whatever the device
        // locale.
        put("birthday", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday));
    }

    public void setLanguage(String language) {
        put("language", language);
    }

    public void setEmailOptin(boolean emailOptin) {
        put("email_optin", emailOptin);
    }

    public void setSMSOptin(boolean smsOptin) {
        put("sms_optin", smsOptin);
    }

    public void setName(String name) {
        put("name", name);
    }

    public void setSurname(String surname) {
        put("surname", surname);
    }

    public void setEmail(String email) {
        put("email", email);
    }

    public void setPhoneNumber(String phoneNumber) {
        put("phone_number", phoneNumber);
    }

    public void setCustomAttributeWithString(String key, String value) {
        // A custom key equal to a built-in one, such as "age", replaces that value.
        put(key, value);
    }

    public void login(InsiderIdentifiers identifiers) {
        for (Map.Entry<String, String> identifier : identifiers.getIdentifiers().entrySet()) {
            // Identifier keys are tracked like any setter, so logout removes "email",
            // "phone_number" and "uuid" too.
            put(identifier.getKey(), identifier.getValue());
        }
    }

    public void logout() {
        try {
            for (String key : userKeys) {
                model.removeDetails(key);
            }
            // Reached only if every removal succeeded; otherwise the keys stay for a later logout.
            userKeys.clear();
        } catch (Exception e) {
            Insider.Instance.putErrorLog(e);
        }
    }
}
