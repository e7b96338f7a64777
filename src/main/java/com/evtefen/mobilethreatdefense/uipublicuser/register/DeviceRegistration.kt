package com.evtefen.mobilethreatdefense.uipublicuser.register

/**
 * The details of one device registration, as the form sends them and as the server's user record
 * returns them. countryCallingCode is the dial code without its "+", countryCode the ISO code and
 * deviceId the osUDID. The presenter checks the fields before use.
 */
class DeviceRegistration(
    val phoneNumber: String? = null,
    val countryCallingCode: String? = null,
    val countryCode: String? = null,
    val deviceDescription: String? = null,
    val profileType: String? = null,
    val email: String? = null,
    val reenterEmail: String? = null,
    val fullName: String? = null,
    val deviceId: String? = null
    )
