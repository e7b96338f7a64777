package com.evtefen.mobilethreatdefense.uienterpriseuser.registration

/**
 * The enterprise registration form as RegistrationEnterpriseActivity collects it. RegistrationPresenter
 * validates it and RegistrationApi sends it as the subscriber body.
 */
class RegistrationData(val osUDID: String?,
                       val phoneNumber: String?,
                       val countryCallingCode: String?,
                       val countryCode: String?,
                       val deviceDesc: String?,
                       val email: String?,
                       val fullName: String?,
                       val profileType: String?,
                       val networkCoverage: String?,
                       val subscriptionCode: String?)
