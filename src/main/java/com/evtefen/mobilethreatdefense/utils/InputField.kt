/*
 * Labels passed to onFieldUpdate to say which field or action is affected.
 */
package com.evtefen.mobilethreatdefense.utils

enum class InputField {
    FullName, Description, PhoneNumber, EmailCode, Email, ReSendEmail, SubscriptionCode, UnAuthorise
}
