/*
 * Callbacks the presenter calls after a profile image is clicked, one for each profile.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.profileselection

interface ProfileSelectionView {

    fun onChildSelected()
    fun onAdultSelected()
}
