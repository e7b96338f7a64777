/*
 * Carries the device ID and email for one login attempt.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.login

open class LoginCredentials(val deviceId: String?, val email: String?)
