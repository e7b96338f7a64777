/*
 * Immutable holder of optional registration and profile fields. updateUser validates its
 * description and email fields, and onProfileSubmitted passes it back to the view.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.register

open class RegisterForm(
    val description: String? = null,
    val email: String? = null,
    val countryCallingCode: String? = null,
    val phoneNumber: String? = null,
    val countryCode: String? = null,
    val deviceDescription: String? = null,
    val fullName: String? = null,
    val profileType: String? = null,
    val allowDuplicate: String? = null,
    val emailToken: String? = null,
    val reenterEmail: String? = null
    )
