/*
 * Sends adult and child clicks straight back to the view's matching selection callbacks.
 */
package com.evtefen.mobilethreatdefense.uipublicuser.profileselection

class ProfileSelectionPresenter(private val mView: ProfileSelectionView) {

    fun onAdultClicked(){
        mView.onAdultSelected()
    }

    fun onChildClicked(){
        mView.onChildSelected()
    }

}
