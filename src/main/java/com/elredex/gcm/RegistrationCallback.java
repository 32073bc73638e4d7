/*
 * Receives the outcome of a background GCM registration, where null means it failed.
 */
package com.elredex.gcm;

interface RegistrationCallback {
    void registeredWithId(String registrationId);
}
