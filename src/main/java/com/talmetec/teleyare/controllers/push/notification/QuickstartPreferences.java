/*
 * Broadcast action and preference key names for push token registration.
 */
package com.talmetec.teleyare.controllers.push.notification;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
