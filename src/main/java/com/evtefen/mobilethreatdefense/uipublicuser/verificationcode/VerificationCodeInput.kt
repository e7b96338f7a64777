/*
 * Holds the code the user typed, for VerificationCodePresenter.verifyCode.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.verificationcode

class VerificationCodeInput(val code: String?)
