package co.valmera.app.ui.antmedia.ui.session.activities

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import co.valmera.app.ui.common.utils.ViewUtils
import co.valmera.app.ui.live.network.NetworkEventType
import co.valmera.app.ui.live.screens.session.HandRaiseRole
import co.valmera.app.ui.live.screens.session.helper.SessionHelper
import co.valmera.app.ui.live.screens.session.hms.HmsSdkHolder
import co.valmera.app.utils.Logger
import co.valmera.app.R
import co.valmera.app.data.model.antmedia.Events
import co.valmera.app.data.model.hms.HMSMetaData
import co.valmera.app.data.model.hms.HmsStudentMetaData
import co.valmera.app.ui.base.BaseActivity
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import live.hms.video.sdk.HMSUpdateListener
import live.hms.video.sdk.models.HMSPeer
import live.hms.video.sdk.models.enums.HMSPeerUpdate
import vendor.callbacks.Listener

class LiveSessionActivity : BaseActivity(),
        Player.Listener, MediaSourceFactory, HMSUpdateListener, Listener {

    /*
    ###################################################
    ########## CALLBACK TYPES ##################
    ###################################################
     */

    override fun onPeerUpdate(type: HMSPeerUpdate, peer: HMSPeer) {
        Logger.d("@@LiveSessionActivity", "onPeerUpdate: " + "type : " + type.name + "; name: " + peer.name)
        when (type) {
            HMSPeerUpdate.PEER_JOINED -> {
                if (ViewUtils.isCustomerUser(peer.customerUserID)) {
                    // Peers with the "student" or "studenthandraise" role count as 1, and any
                    // other role counts as 0. A peer with no role throws here.
                    val userTypeEvent = if (peer.hmsRole!!.name == "student"
                            || peer.hmsRole!!.name == "studenthandraise"
                    ) 1 else 0
                    // Only a student client checks a non-student joiner against the stored tutor
                    // id. Tutor presence is set true only for that id, and any other non-student
                    // join sets it false.
                    if (userTypeEvent == 0 && !isTutor) {
                        if (SessionHelper.instance.isTutorId(peer.customerUserID)) {
                            updateOnUiThread()
                            SessionHelper.instance.setTutorPresent(true)
                        }else {
                            SessionHelper.instance.setTutorPresent(false)
                            lifecycleScope.launch(Dispatchers.Main){
                                // The "connected" toast appears only while isLeavingFlag() is
                                // true. It is posted to Main because this callback may arrive off
                                // the UI thread.
                                if(isLeavingFlag()){
                                    showConnectivityToast(getString(R.string.connected), 0,
                                        NetworkEventType.NETWORK_CONNECTED.ordinal)
                                }
                            }
                        }
                    }
                    // A tutor client passes on only student joins, while a student client passes
                    // on every join.
                    if ((isTutor && userTypeEvent == 1) || !isTutor) {
                        onPeerJoined(userTypeEvent, peer)
                    }
                    // Tutor metadata is applied on join as well as on change, so a student who
                    // joins late picks up the state the tutor has already set.
                    if(userTypeEvent == 0 && !isTutor && ViewUtils.isTutorMetaData(peer.metadata)){
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_JOINED: tutor; meta: " + peer.metadata)
                        applyTutorMetaData(peer.metadata)
                        handleTutorMetaData(peer.metadata)

                    }
                }
            }

            HMSPeerUpdate.PEER_LEFT -> {
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; name: " + peer.name + "; cid: " + peer.customerUserID + "; pid: " + peer.peerID)
                if (ViewUtils.isCustomerUser(peer.customerUserID)) {
                    val userTypeEvent = if (peer.hmsRole!!.name == "student"
                            || peer.hmsRole!!.name == "studenthandraise"
                    ) 1 else 0

                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: " + ": PEER_LEFT: userTypeEvent: " + userTypeEvent)
                    if ((isTutor && userTypeEvent == 1) || !isTutor) {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; calling leftSession; 2")
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; " + peer.customerUserID+ "; " + peer.peerID +";")
                        // Lookup is by peerID, not customer id. A leave event is queued only if
                        // the peer is still in participants, so a peer that is unknown or already
                        // removed adds nothing.
                        val peerToBeRemoved = SessionHelper.instance.participants
                                .filter {
                                    it.hmsPeer?.peerID == peer.peerID
                                }.firstOrNull()
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT: peerToBeRemoved: " + peerToBeRemoved?.name)
                        if (peerToBeRemoved != null) {
                            SessionHelper.instance.addEvent(
                                Events(peer.customerUserID.toString(), peer.peerID, "", 0,
                                    false, userTypeEvent, peer.name, "")
                            )
                        }
                    }

                    // On a student client, any non-student peer leaving shows the tutor
                    // network-issue toast, whether or not that peer is the tutor.
                    if(userTypeEvent == 0 && !isTutor){
                        lifecycleScope.launch(Dispatchers.Main){
                            showConnectivityToast(getString(R.string.network_issue_tutor_end_error), 0,
                                NetworkEventType.NETWORK_DISCONNECTED.ordinal)
                        }
                    }

                    //TUTOR DISCONNECTION CASE
                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; checking tutor disconnection case")
                    if (!isTutor) {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; current is student; peer role: ${peer.hmsRole!!.name}")
                        if (peer.hmsRole?.name == "tutor") {
                            Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is tutor; ${peer.name}")
                            // The hand-raise state is reset only when this student is on stage as
                            // "studenthandraise" while the tutor leaves.
                            if (HmsSdkHolder.hmsSdk()?.localPeer?.hmsRole?.name == "studenthandraise") {
                                Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; handraise session & tutor disconnection")
                                mLiveSessionViewModel.setHandRaiseRole(HandRaiseRole.HR_REQ_ACC_WITHDRAW)
                                mLiveSessionViewModel.setHandRaiseInProgress(false)
                                binding?.controls?.handRaiseIcon?.setImageDrawable(
                                    ResourcesCompat.getDrawable(resources,
                                        R.drawable.ic_hand_raise,
                                        theme
                                    )
                                )
                            }
                        }
                    } else {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; isTutor")
                        if (peer.hmsRole?.name == "studenthandraise") {
                            Logger.d("@@LiveSessionActivity", "onPeerUpdate: PEER_LEFT; peer left is student; ${peer.name}")
                        }
                    }
                }
            }

            HMSPeerUpdate.METADATA_CHANGED -> {
                val metaData = peer.metadata
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: " + "HMSPeerUpdate.METADATA_CHANGED; metaData: " + metaData)
                if (isTutor) {
                    // Gson returns null for null metadata, and then nothing below runs.
                    val studentMetaData = GsonBuilder().create().fromJson(metaData, HmsStudentMetaData::class.java)
                    if (studentMetaData != null) {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: " + "HMSPeerUpdate.METADATA_CHANGED: participantsSize: " + SessionHelper.instance.participants.size)
                        if (SessionHelper.instance.participants.size > 0) {
                            val participantList = SessionHelper.instance.participants
                            for (participant in participantList) {
                                // The peer's customer id is matched against hmsUniqueID, and the
                                // view is reloaded once for every participant that matches.
                                if (peer.customerUserID == participant.hmsUniqueID) {
                                    Logger.d("@@LiveSessionActivity", "onPeerUpdate: " + "metaDataChanged: assigning meta to participant: ${participant.name}; ${studentMetaData.handraiseStatus}")
                                    participant.studentMetaData = studentMetaData
                                    // A student who withdraws after acceptance is moved back to
                                    // the role from getRoleForHandRaise(). The true flag forces
                                    // the change. A null role throws here.
                                    if (studentMetaData.handraiseStatus == HandRaiseRole.HR_REQ_ACC_WITHDRAW.name) {
                                        val desiredRole =
                                            mLiveSessionViewModel.getRoleForHandRaise()

                                        HmsSdkHolder.hmsSdk()
                                            ?.changeRole(peer, desiredRole!!, true, ChangeRoleListener())
                                    } else if (studentMetaData.handraiseStatus == HandRaiseRole.HR_REQ.name
                                        && isTutor
                                    ) {
                                        // show toast
                                        showGenericToast(
                                            String.format(
                                                getString(R.string.has_sent_hand_raise),
                                                peer.name
                                            ), 0
                                        )
                                    }
                                    reloadParticipantsView()
                                }
                            }
                        }
                    }
                } else if(peer.hmsRole?.name == "tutor"){
                    // Only a student client reaches this branch, for metadata sent by the tutor
                    // peer.
                    val tutorMetaData = GsonBuilder().create().fromJson(metaData, HMSMetaData::class.java)
                    if(tutorMetaData.isHandraiseEnable == "HANDRAISE_DISABLED"){
                        // The isHandRaiseAllowed() checks make repeated metadata with the same
                        // value a no-op, so the toast and icon update fire only when the state
                        // flips.
                        if(mLiveSessionViewModel.isHandRaiseAllowed()){
                            mLiveSessionViewModel.setHandRaiseAllowed(false)
                            mLiveSessionViewModel.setHandRaiseEnabled(false)
                            showGenericToast(getString(R.string.tutor_has_disabled_handraise), 0)
                            updateHandRaisedIcon()
                        }
                    }else if(tutorMetaData.isHandraiseEnable == "HANDRAISE_ENABLED"){
                        if(!mLiveSessionViewModel.isHandRaiseAllowed()){
                            mLiveSessionViewModel.setHandRaiseAllowed(true)
                            mLiveSessionViewModel.setHandRaiseEnabled(true)
                            binding?.controls?.handRaiseIcon?.setImageDrawable(
                                ResourcesCompat.getDrawable(resources,
                                    R.drawable.ic_hand,
                                    theme
                                )
                            )
                        }
                    }

                }
            }

            // Only a student client acts on role changes; a tutor client does nothing here.
            HMSPeerUpdate.ROLE_CHANGED -> {
                Logger.d("@@LiveSessionActivity", "onPeerUpdate: role changed to : ${peer.hmsRole?.name}; pid: ${peer.peerID}")
                val metaData = peer.metadata
                // This is parsed before the branch and may be null. A null status matches none of
                // the cases below, so the role is left unchanged.
                val studentMetaData = GsonBuilder().create().fromJson(metaData, HmsStudentMetaData::class.java)
                if (!isTutor) {
                    // The local peer was moved back to "student". Any hand-raise status clears the
                    // role to HR_NONE, and a rejection also shows a toast.
                    if (peer.hmsRole.name == "student" && peer.isLocal) { //student
                        val handraiseStatus = studentMetaData?.handraiseStatus
                        if (handraiseStatus == HandRaiseRole.HR_ACC.name
                            || handraiseStatus == HandRaiseRole.HR_REQ.name
                            || handraiseStatus == HandRaiseRole.HR_REQ_WITHDRAW.name
                            || handraiseStatus == HandRaiseRole.HR_REQ_ACC_WITHDRAW.name
                        ) {
                            mLiveSessionViewModel.setHandRaiseRole(HandRaiseRole.HR_NONE)
                        } else if (handraiseStatus == HandRaiseRole.HR_REQ_REJ.name) {
                            showGenericToast(getString(R.string.handraise_rejected), 0)
                            mLiveSessionViewModel.setHandRaiseRole(HandRaiseRole.HR_NONE)
                        }
                        binding?.controls?.handRaiseIcon?.setImageDrawable(
                            ResourcesCompat.getDrawable(resources,
                                R.drawable.ic_hand_raise,
                                theme
                            )
                        )
                        // Hand-raise flags and the pending role change are cleared before
                        // switching to HLS, so the HLS view starts with no hand raise in progress.
                        mLiveSessionViewModel.setHandRaiseInProgress(false)
                        mLiveSessionViewModel.setPendingRoleChange(null)
                        switchStudentToHls(peer)

                    } else if (peer.isLocal && peer.hmsRole.name == "studenthandraise") {
                        mLiveSessionViewModel.setHandRaiseRole(HandRaiseRole.HR_ACC)
                        showGenericToast(getString(R.string.handraise_accepted), 0)
                        switchViewToWebRtc(true)
                    } else {
                        Logger.d("@@LiveSessionActivity", "onPeerUpdate: ROLE_CHANGED: peer isn't local; pid: ${peer.peerID}")
                    }
                }
            }


            else -> {
            }

        }
    }

}
