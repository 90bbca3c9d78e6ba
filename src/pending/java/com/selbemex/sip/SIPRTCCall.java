/*
 * Runs one SIP video call whose media goes through a WebRTC peer connection, handled by
 * RTCManager, while the SIP signalling is done by a bound AIDL service. makeCall or answerCall
 * calls connect, which opens peer connection pcID and chains getMedia, getPresentationMedia and
 * addStream to create an offer. When ICE gathering completes, state becomes CONNECTING and a
 * second offer is created. pcOfferCreated rewrites that offer into plain SIP SDP
 * (alternateLocal4SIP for outgoing calls, negotiateCapabilites for incoming ones) and passes it to
 * the service. Answers come back through the AIDL callback into processAnswer, which may set up
 * BFCP and send a re-INVITE, then converts the SIP SDP back for WebRTC with modifySIPSDP4RTC. BFCP
 * floor callbacks change the shared bfcp_state and floor_status, and changePresentationStatus
 * rewrites the second video section's direction and applies both descriptions again.
 */
package com.selbemex.sip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.selbemex.ISIPAidlCallback;
import com.selbemex.ISIPAidlInterface;
import com.selbemex.SDPTransform;
import com.selbemex.SELBEMEX.State;
import com.selbemex.SELBEMEXPreferences;
import com.selbemex.SELBEMEXStatistics;
import com.selbemex.callbacks.VCCallback;
import com.selbemex.entities.ErrorCode;
import com.selbemex.listeners.PCListener;
import com.selbemex.listeners.PCListenerImpl;
import com.selbemex.listeners.SELBEMEXListener;
import com.selbemex.utils.LogcatUtil;
import com.selbemex.utils.VCUtil;
import com.selbemex.webrtc.RTCManager;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.webrtc.BFCPCallback;
import org.webrtc.BFCPConnection;
import org.webrtc.BFCPServerCallback;
import org.webrtc.DtmfSender;
import org.webrtc.Logging;

/**
 * Implements both the BFCP client and the BFCP server callback interfaces and passes itself as
 * both when it builds a BFCPConnection, so floor events reach this object in either role.
 */
public class SIPRTCCall implements BFCPCallback, BFCPServerCallback {

	private static final String TAG = "SIPRTCCALL";

    /**
     * Codec ids that getLocalCapabilities and negotiateCapabilites write in place of plain H264
     * rtpmap names, so codecs can be matched by profile and packetization mode. They are also the
     * list given to SDPTransform when payload numbers are unified.
     */
    public static final String CODEC_H264_PROFILE = "H264_PROFILE";
    public static final String CODEC_H264_BASE = "H264_BASE";
    public static final String CODEC_H264_BASE0 = "H264_BASE0";

	/**
	 * Transport selector passed as the last argument of createBFCPConnection; only BFCP_OVER_UDP
	 * is passed in this class.
	 */
	private static final int BFCP_OVER_TCP = 0;
    private static final int BFCP_OVER_UDP = 2;

	/**
	 * Main-looper handler, used only to run the forced presentation refresh 500 ms after a remote
	 * description has been applied.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

    private SELBEMEXPreferences prefs;

	/**
	 * Id of the single peer connection passed to every RTCManager call; it stays 0.
	 */
	private int pcID = 0;
	private String remote_sipurl;

    /**
     * Moves IDLE to ACTIVE in connect, to CONNECTING when ICE gathering completes, to CONNECTED
     * when a remote description is applied, and to DISCONNECTED in internal_disconnect.
     * pcOfferCreated sends SDP to the SIP service only in CONNECTING.
     */
    private State state = State.IDLE;
	/**
	 * Labels returned by RTCManager. localStream, bigStream and localStream2 come from the camera
	 * getUserMedia result; presentationStream and presentationPreviewStream come from the
	 * presentation capture. remoteMainVideo and audioStream are remote track ids.
	 */
	private String localStream = null;
	private String presentationStream = null;
	private String presentationPreviewStream = null;
	private String localStream2 = null;
    private String bigStream = null;
	private String remoteMainVideo = null;
	private String audioStream = null;

	/**
	 * Media flags. audioSource and videoSource fill the getUserMedia constraints, recvAudio and
	 * recvVideo fill the offer options, and imageCamera switches the camera capture to an image
	 * source.
	 */
	private boolean audioSource = true;
	private boolean videoSource = true;
	private boolean recvAudio = true;
	private boolean recvVideo = true;
	private boolean imageCamera = false;

	private boolean registered = false;
	/**
	 * True after answerCall and false after makeCall; it selects between answering with
	 * negotiateCapabilites and offering with alternateLocal4SIP, and picks the branch in
	 * onReInvite and in BFCP role selection.
	 */
	private boolean is_incoming;

	/**
	 * The local offer and the remote answer last applied to the peer connection.
	 * changePresentationStatus edits their presentation direction in place and applies them again.
	 */
	private String remote_sdp_rtc;
    private String local_sdp_rtc;
    /**
     * localSdp holds the WebRTC offer after mutateOfferSDP; remoteSdp holds the SIP answer after
     * modifySIPSDP4RTC. Both are reset to empty on disconnect.
     */
    String remoteSdp = "";
	String localSdp = "";
    String iceConnectionState = "";
	/**
	 * SIP SDP that carries a BFCP section: the initial INVITE body from appendInitialBFCP or the
	 * re-INVITE body from processAnswer. While it is set, getLocalSDP returns it instead of
	 * localSdp.
	 */
	private String bfcp_localsdp=null;
	private String localIp = "";
	/**
	 * Local address written into c= lines and used as the local BFCP address; alternateLocal4SIP
	 * and negotiateCapabilites set it from the first non-loopback IP4 address of the local SDP.
	 */
	private String bfcp_ip;
	/**
	 * Local BFCP UDP port; getBFCPPort replaces this default in the constructor with the first
	 * port that could be bound.
	 */
	private int bfcp_port=10040;
	private String mOutboundProxy = "203.0.113.10:5060";

	/**
	 * With this set, a=crypto lines are removed from the SDP sent to the SIP peer and from the SDP
	 * given to WebRTC.
	 */
	private boolean disable_encryption = true;
	/**
	 * Reset to 1 by the constructor and by internal_disconnect. checkAndInitialBFCPConnection sets
	 * 3 before parsing, so any early return leaves BFCP unused. State 4 becomes 2 on a hello ack,
	 * on floor events, or after 6 s in startPresentation.
	 */
	private int bfcp_state = 0;		//0=connecting, 1=connected but not used, 2=ready, no need renegotiate; 3=need to renegotiate; 4=candidate
	/**
	 * A value of 0 makes changePresentationStatus return at once. Floor callbacks move between 1,
	 * 2 and 3 only through changePresentationStatus, which stores the new value.
	 */
	private int floor_status = 1;	// 1=idle, 2=sending, 3=receiving;
	// for bit rate control
    int bandwidthIn=1024;
    /**
     * Bandwidth values in the b=AS units of the SDP. bandwidthIn is written as b=AS in the SDP
     * sent to the peer. bandwidthOut is the sending budget that changePresentationStatus splits
     * between main video and presentation, and modifySIPSDP4RTC can only lower it.
     */
    int bandwidthOut=1024;
    /**
     * Per-stream send bitrates computed in changePresentationStatus and applied through RTCManager
     * after each local description is set.
     */
    private int main_video_bandwidth;
    private int presentation_video_bandwidth;
    /**
     * Set by a forced changePresentationStatus call and cleared when that call's remote
     * description completes; while set, a further request for the same status is ignored.
     */
    private boolean presentiontion_force_state;

    /**
     * True once pcOfferCreated has applied the offer, so processAnswer applies only the remote
     * answer. processAnswer clears it, so later answers apply the local offer first.
     */
    private boolean localsdp_set=false;
    /**
     * presentationLock serializes changePresentationStatus between BFCP callbacks and the delayed
     * refresh; setSdpLock serializes answer processing in processAnswer.
     */
    private Object presentationLock=new Object();
    private Object setSdpLock = new Object();
    private Object disconnectLock = new Object();

    // Structure related with codes
	private HashMap<String, String> local_audio_codecs = new HashMap<String, String>();
	/**
	 * Payload type to upper-cased codec name for each local section, filled by
	 * getLocalCapabilities. H264 entries are replaced by the profile ids such as H264_BASE.
	 */
	private HashMap<String, String> local_video_codecs = new HashMap<String, String>();
	private HashMap<String, String> local_presentation_codecs = new HashMap<String, String>();
    /**
     * Payload types in the order of the local a=rtpmap lines; negotiateCapabilites walks them so
     * the answer keeps the local preference order.
     */
    private Vector local_audio_seq = new Vector();
    private Vector local_video_seq = new Vector();
    private Vector local_presentation_seq = new Vector();
	/**
	 * Stream labels. The remote ones are updated from a=label lines in modifySIPSDP4RTC and are
	 * sent as stream_id in keyframe requests; they start as 1 for main and 3 for presentation,
	 * which alternateLocal4SIP also advertises.
	 */
	private String remote_main_label="1";
	private String remote_presentation_label="3";
	private String local_main_label="1";
	private String local_presentation_label="3";
	/**
	 * Read from preferences. When false, a=rtcp-fb lines are removed in every SDP conversion here;
	 * the value is also passed to SDPTransform before payload numbers are unified.
	 */
	private boolean enable_rtx = false;

	/**
	 * DTMF sender fetched lazily from RTCManager on the first sendDtmf and cleared on disconnect.
	 */
	private DtmfSender current_dtmpsender =  null;

	private Map<String, String> tracks;

	private BFCPConnection bfcp_conn;
	/**
	 * The SIP-side SDP last offered or answered to the peer; onReInvite returns it when no new
	 * negotiation is needed.
	 */
	private String localsdp_forremote;
	/**
	 * Most recent SIP offer from the peer, from answerCall or onReInvite; negotiateCapabilites
	 * answers it.
	 */
	private String remote_offer;		//original offer

	private String transport;
	/**
	 * True when this side acts as BFCP floor control server, chosen in
	 * checkAndInitialBFCPConnection from the peer's a=floorctrl value.
	 */
	private boolean bfcp_server_mode = false;


	/**
	 * One Timer for the object's lifetime; each connect schedules a new task on it and
	 * stopUpdateStats cancels only that task, so the Timer can be used again.
	 */
	private final Timer timer = new Timer();
	private TimerTask updateStatsTask;
	private SELBEMEXStatistics statistics;
    /**
     * Detects repeated re-INVITEs. After a remote description is applied, the local SDP and the
     * remote SDP without its o= line are stored; an identical pair later is not applied again.
     */
    private boolean may_reinvite_heartbeat = false;
    private String reinvite_lastremotesdp=null;
    private String reinvite_lastlocalsdp=null;

    /**
     * Last BFCP m-section built by checkAndInitialBFCPConnection; negotiateCapabilites reuses it
     * when BFCP is already in state 2 or 4 instead of opening a new connection.
     */
    private String latest_bfcp_line=null;
    /**
     * Time the server-side BFCP connection entered state 4; startPresentation forces state 2 once
     * 6000 ms have passed since then.
     */
    private long latest_bfcp_time = System.currentTimeMillis();
	private SELBEMEXListener rtclistener;
	private Context context;

	/**
	 * Stays null until onServiceConnected runs after the asynchronous bind, and is cleared if the
	 * binding dies.
	 */
	private ISIPAidlInterface sipAidlInterface;
    /**
     * Registers callback as soon as the SIP service connects, so the service can ask for the local
     * SDP and deliver remote SDP and call events.
     */
    private ServiceConnection sipClientConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sipAidlInterface = ISIPAidlInterface.Stub.asInterface(service);
			try {
				sipAidlInterface.registerCallback(callback);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

        @Override
        public void onNullBinding(ComponentName name) {

        }

        @Override
        public void onBindingDied(ComponentName name) {
            sipAidlInterface = null;
        }
    };

    private ISIPAidlCallback callback = new ISIPAidlCallback.Stub() {
        // Returns the SDP that carries BFCP when one was built, otherwise the mutated WebRTC
        // offer.
        @Override
        public String getLocalSDP() {
            //createOffer generated localSDP
            if (bfcp_localsdp != null) {
                return bfcp_localsdp;
            }
            return localSdp;
        }

        // Returns the SDP body for the peer's re-INVITE. The offer is always stored in
        // remote_offer first, and the log reads that field.
        @Override
        public String onReInvite(String remoteSdp) {
            remote_offer = remoteSdp;
            String remoteSdpLog = String.format("reinvite,remote_offer=%s incoming=%s bfcp_state=%d", remote_offer,
                    is_incoming, bfcp_state);
            Log.i(TAG, remoteSdpLog);
            try {
                // Answering side: with BFCP in state 1 or 4 a new answer is always negotiated;
                // otherwise only when the offer text differs from the last applied one.
                if(is_incoming){
                    if(bfcp_state==1 || bfcp_state==4) {
                        //peer already accepted our bfcp offer, answer sdp with bfcp enabled
                        localsdp_forremote = negotiateCapabilites(remote_offer,localSdp);
                    } else {
                        //renegotiate only when the offer differs from the last one
                        if(may_reinvite_heartbeat && reinvite_lastremotesdp!=null) {
                            // When the heartbeat flag is off or no earlier SDP is stored, nothing
                            // is negotiated and the previous localsdp_forremote is returned
                            // unchanged.
                            if(!reinvite_lastremotesdp.equalsIgnoreCase(filterOLine(remote_offer))) {
                                localsdp_forremote = negotiateCapabilites(remote_offer,localSdp);
                            }
                        }
                    }
                    return localsdp_forremote;

                } else{
					// Offering side: when BFCP is ready (2), the SDP holding the BFCP section is
					// returned; otherwise the plain SIP offer.
					if(bfcp_state==2) {
						return bfcp_localsdp;
					}else{
						return localsdp_forremote;
					}
				}

            }catch (Exception ex) {
                // On any parsing failure the previous answer is still returned, so the service
                // always gets a body.
                Log.e(TAG, "answer failed:", ex);
                return localsdp_forremote;
            }
        }

        // Answers from the peer enter here; isAck controls whether processAnswer may start BFCP
        // setup.
        @Override
        public void setRemoteSDP(String remoteSdp, boolean isAck) {
			processAnswer(remoteSdp, isAck);
        }

        @Override
        public void requestKeyFrame(boolean isSip) {
            RTCManager.getInstance().requestSipKeyFrame(isSip);
        }

        // Call end and decline events are passed to the listener unchanged; this does not run
        // internal_disconnect.
        @Override
        public void onCallDisconnect(String info) {
            Log.d(TAG,"onCallDisconnect:" + info);
            rtclistener.onCallDisconnect(info);
        }

        @Override
        public void onDecline(String reason) {
            Log.d(TAG,"onDecline:" + reason);
            rtclistener.onDecline(reason);
        }
    };

	/**
	 * Binding is asynchronous and any exception is swallowed, so sipAidlInterface may still be
	 * null right after the constructor returns.
	 */
	private void bindService() {
		try {
			Intent intent = new Intent(context, SIPService.class);
            context.bindService(intent, sipClientConn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
		}

	}

	/**
	 * Unregisters the callback before unbinding so the service stops calling into this object;
	 * failures, for example when not bound, are ignored.
	 */
	private void unbindService() {
		try {
			if (sipAidlInterface != null) {
				try {
					sipAidlInterface.unregisterCallback(callback);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			context.unbindService(sipClientConn);
		} catch (Exception e) {
		}

	}

    /**
     * Standard constructor.
     */
    public SIPRTCCall(Context _context, SELBEMEXListener listener) {

        // Order matters: getBFCPPort must choose the port before appendInitialBFCP or
        // checkAndInitialBFCPConnection use it, and bfcp_state 1 marks BFCP as not yet negotiated.
        // bindService is the only place this object binds to the SIP service.
        rtclistener = listener;
        context = _context;
		prefs = new SELBEMEXPreferences(context);
        statistics=new SELBEMEXStatistics();
		enable_rtx = prefs.isSipRtxEnable();
		bfcp_state = 1;
		registered = false;
        RTCManager.getInstance().setActivityContext(this.context);

        getBFCPPort();
		bindService();

		if (prefs.isPrintLogs()) {
			LogcatUtil.getInstance().start();
		}
    }


	/**
	 * Switches the presentation direction to new_status (1 inactive, 2 send, 3 receive) and splits
	 * bitrate. Example with bandwidthOut 1024: idle or receiving gives main 1024 and presentation
	 * 102 (1024/10); sending gives presentation 1024*6/10 = 614 and main 1024 - 614 = 410. The
	 * local SDP is applied as an offer, then the remote SDP as an answer, and finally both sender
	 * bitrates are set.
	 */
	private void changePresentationStatus(int new_status, boolean force_set) {
		synchronized (presentationLock) {

			// Status 0 turns presentation handling off entirely.
			if(floor_status==0) {
				return;
			}
			main_video_bandwidth=bandwidthOut;
			presentation_video_bandwidth=main_video_bandwidth/10;
			Logging.w(TAG, "change presentation status, new_status="+new_status+" force_state="+presentiontion_force_state);
			// Returns when the status is unchanged and the call is not forced, or when a forced
			// update is still running. A forced call with an unchanged status applies the same
			// directions again.
			if (new_status == floor_status && (!force_set || presentiontion_force_state))
				return;
			floor_status = new_status;
			if(force_set)
			    presentiontion_force_state = true;
			// Both descriptions must already have been applied once, by pcOfferCreated for local
			// and processAnswer for remote; before that, floor_status is updated but nothing is
			// applied.
			if(local_sdp_rtc==null) {
				Logging.w(TAG, "change presentation status, local_sdp_rtc should not be null here!");
				return;
			}
			if(remote_sdp_rtc==null) {
				Logging.w(TAG, "change presentation status, remote_sdp_rtc should not be null here!");
				return;
			}
			// The remote direction mirrors the local one, so local sendonly pairs with remote
			// recvonly and the pair stays a valid offer and answer.
			switch (floor_status) {
				case 1:		//inactive
					local_sdp_rtc = changePresentationDirection(local_sdp_rtc, "inactive");
					remote_sdp_rtc = changePresentationDirection(remote_sdp_rtc, "inactive");
					break;
				case 2:		//sendonly
					local_sdp_rtc = changePresentationDirection(local_sdp_rtc, "sendonly");
					remote_sdp_rtc = changePresentationDirection(remote_sdp_rtc, "recvonly");
                    presentation_video_bandwidth = main_video_bandwidth * 6 / 10;
                    main_video_bandwidth = bandwidthOut - presentation_video_bandwidth;
					break;
				case 3: 	//receive only
					local_sdp_rtc = changePresentationDirection(local_sdp_rtc, "recvonly");
					remote_sdp_rtc = changePresentationDirection(remote_sdp_rtc, "sendonly");
					break;
			}
			if (local_sdp_rtc == null || remote_sdp_rtc == null) {
				Logging.e(TAG, "local/remote sdp should not be null here!!!!");
				return;
			}
			final Map<String, String> descriptionParms = new HashMap<>();
			descriptionParms.put("type", "offer");
			descriptionParms.put("sdp", local_sdp_rtc);

			// The remote answer is applied only after the local offer succeeds; the bitrates are
			// applied in the callback whether or not it succeeded.
			RTCManager.getInstance().peerConnectionSetLocalDescription(descriptionParms, pcID, new RTCManager.CallbackFunction() {
				@Override
				public void invoke(Object[] args) {
					Log.i(TAG, "set Local Description " + (boolean) args[0]+" main bandwidth="+main_video_bandwidth);

					RTCManager.getInstance().changeCameraEncoderBitrate(main_video_bandwidth);
                    // The ids 1000L and 10000L match the SSRC values modifySdpVideoSsrcLines
                    // writes into the main and second video sections.
                    RTCManager.getInstance().setRtpSenderParameters(pcID, 1000L,
                            main_video_bandwidth,prefs.getFpsMax());
                    RTCManager.getInstance().setRtpSenderParameters(pcID, 10000L,
                            presentation_video_bandwidth, prefs.getFpsPresentationMax());
					if ((boolean) args[0]) {
						descriptionParms.clear();
						descriptionParms.put("type", "answer");
						descriptionParms.put("sdp", remote_sdp_rtc);
						RTCManager.getInstance().peerConnectionSetRemoteDescription(descriptionParms, pcID, new RTCManager.CallbackFunction() {
							@Override
							public void invoke(Object[] argsR) {
								Log.i(TAG, "set remote Description " + (boolean) argsR[0]);

								// Clearing the flag only after the remote answer is set lets the
								// next forced refresh run.
								presentiontion_force_state = false;
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Finds a free UDP port starting at 10038 by binding and closing a socket, moving up one port
	 * after each failure. The loop ends only when a bind succeeds.
	 */
	private void getBFCPPort() {
		int start_port = 10038;
		while(true) {
			try {
				DatagramSocket socket = new DatagramSocket(start_port);
				socket.close();
				bfcp_port = start_port;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				Log.d(TAG, "getBFCPPort Exception:" + e.getMessage());
				start_port++;
			}
		}
	}

	/**
	 * Uses 40 ms tones with 30 ms gaps, the units of the WebRTC DtmfSender.
	 */
	public boolean sendDtmf(String str) {
		return sendDtmf(str, 40, 30);
	}

	/**
	 * Sends DTMF tones such as "0123ABCD#*".
	 * @param str tones to send
	 * @param duration tone duration
	 * @param intertoneGap gap between tones
	 * @return false if no DTMF sender is ready
	 */
	public boolean sendDtmf(String str, int duration,int intertoneGap) {
		Log.d(TAG, "sendDtmf:" + str);
		try{
			// The sender is fetched once per call; a missing or not-ready sender is reported to
			// the listener as a SIP error and returns false without throwing.
			if (current_dtmpsender == null) {
				current_dtmpsender = RTCManager.getInstance().getCurrentDTMFSender(pcID);
			}
			if (current_dtmpsender == null) {
				rtclistener.onError(ErrorCode.siperror, "no DTMF sender");
				return false;
			}
			if (!current_dtmpsender.canInsertDtmf()) {
				rtclistener.onError(ErrorCode.siperror, "DTMF sender is not ready?");
				return false;
			}
			current_dtmpsender.insertDtmf(str, duration, intertoneGap);
		}catch(Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Make a call
	 *
	 * @param destination_uri
	 *            The remote Sip uri like sip:user@sip.example
	 */
	    public void makeCall(String destination_uri, int bandwidth) {
	    	// A bare user part gets the configured SIP domain only when registration is on and the
	    	// target is neither an IP address nor already contains '@'; for example 1001 becomes
	    	// 1001@ plus the domain.
	    	if (prefs.isSipRegisterEnable() && !VCUtil.isIPAddress(destination_uri) && !destination_uri.contains("@")) {
	    		destination_uri = destination_uri + "@" + prefs.getSipDomain();
			}
	        Log.e(TAG, "makeCall destination_uri:" + destination_uri + " bandwidth:" + bandwidth);
	        // Marks this side as the offerer and turns off heartbeat filtering until an answer is
	        // applied.
	        is_incoming = false;
            may_reinvite_heartbeat = false;
			remote_sipurl = destination_uri;
	        connect(bandwidth);
	    }

	    /**
	     * The media control methods below act on the ids from getUserMedia. Before media exists or
	     * after disconnect, tracks or the stream is null and the call does nothing.
	     */
	    public void switchCapture(boolean start) {
	        if (localStream2 != null) {
	            RTCManager.getInstance().mediaStreamTrackSwitchCapture(localStream2,start);
	        }
	    }

	    public void switchCamera() {
	        if (tracks==null) return;
	        for (String key: tracks.keySet()) {
	            if ("video".equals(key)) {
	                RTCManager.getInstance().mediaStreamTrackSwitchCamera(tracks.get(key));
	            }
	        }
	    }

	    public void switchCamera(String label) {
	        if (tracks==null) return;
	        for (String key: tracks.keySet()) {
	            if ("video".equals(key)) {
	                RTCManager.getInstance().mediaStreamTrackSwitchCamera(tracks.get(key) , label);
	            }
	        }
	    }

	    public void updateVideoImage(Bitmap bitmap) {
	        if (tracks==null) return;
	        for (String key: tracks.keySet()) {
	            if ("video".equals(key)) {
	                RTCManager.getInstance().mediaStreamTrackUpdateImage(tracks.get(key) , bitmap, false);
	            }
	        }
	    }

	    /**
	     * At least one argument is required, because states[0] is read unconditionally; the
	     * optional second value is passed as false when absent.
	     */
	    public void setVideoEnable(boolean ... states) {
	        if (tracks==null) return;
	        for (String key: tracks.keySet()) {
	            if ("video".equals(key)) {
	                RTCManager.getInstance().mediaStreamTrackSetEnabled(tracks.get(key), states[0]
							, states.length > 1?states[1]:false);
	            }
	        }
	    }

	    public void setAudioEnable(boolean state) {
	        if (tracks==null) return;
	        for (String key: tracks.keySet()) {
	            if ("audio".equals(key)) {
	                RTCManager.getInstance().mediaStreamTrackSetEnabled(tracks.get(key), state, false);
	            }
	        }
	    }

		/**
		 * audioStream is the remote audio track id stored by onAddRemoteTrack.
		 */
		public void setRemoteAudioEnable(boolean state) {
			if(audioStream!=null) {
				RTCManager.getInstance().remoteMediaStreamTrackSetEnabled(audioStream , state);
			}
		}


	/**
	 * Prepares the answer to an incoming offer. The receive bandwidth comes from preferences; the
	 * send bandwidth is the first b=AS in the offer capped by the preference. Example: offer
	 * b=AS:2048 with preference 1536 gives bandwidthOut 1536, while b=AS:512 gives 512. connect(0)
	 * then leaves both values unchanged because the call is incoming.
	 */
	public void answerCall(String remote_sdp){
		is_incoming = true;
        remote_offer = remote_sdp;
        bandwidthIn = prefs.getSipBandwidth();
        Log.w(TAG, "Incoming call offersdp=" + remote_sdp.length());
        try {
			String[] lines = remote_sdp.split("\r\n");
			for(int i=0;i<lines.length;i++){
				if(lines[i].startsWith("b=AS")) {
					// substring(5) takes the text after "b=AS:". A value that does not parse ends
					// the scan silently and keeps the earlier bandwidthOut.
					if(lines[i].length()>5) {
						String incoming_ba = lines[i].substring(5, lines[i].length());
						Log.i(TAG, "incoming call, bandwidth:" + incoming_ba);
						int inc_ba = Integer.parseInt(incoming_ba);

						if(inc_ba <= prefs.getSipBandwidth()){
							bandwidthOut = inc_ba;
						}else{
							bandwidthOut = prefs.getSipBandwidth();
						}
						break;
					}
				}
			}
		} catch (Exception e) {
		}
        connect(0);
	}

    /**
     * Starts the media side of a call. For outgoing calls a nonzero bandwidth sets both
     * directions, otherwise both come from preferences; incoming calls keep the values from
     * answerCall. The peer connection is then created with pcListener, and getMedia starts the
     * capture chain that leads to the first offer.
     */
    private void connect(int bandwidth){
        may_reinvite_heartbeat = false;
		Log.i(TAG, "User-Agent:"+VCUtil.getUserAgent());

		state = State.ACTIVE;
		startUpdateStats();
		if(!is_incoming) {
			if (bandwidth != 0) {
				bandwidthOut = bandwidth;
				bandwidthIn = bandwidthOut;
			}else{
				bandwidthOut = prefs.getSipBandwidth();
				bandwidthIn = prefs.getSipBandwidth();
			}
		}
		HashMap<String, String> parameters = new HashMap<>();
		//fire onPeerConnection event
		RTCManager.getInstance().peerConnectionInit(parameters, pcID,pcListener);
		//get Media to pcID's local stream
		getMedia(true);
    }

/**
 * Local hang-up: also tells the SIP service to end the call.
 */
public void disconnect() {
		internal_disconnect(true);
}
/**
 * Tears down one call. With user_active_call_disconnect false the SIP service is not asked to end
 * the call. State changes first, then media, BFCP, the service binding and statistics are
 * released, and the call fields go back to the constructor's defaults. The service binding is made
 * only in the constructor, so it is not restored here.
 */
void internal_disconnect(boolean user_active_call_disconnect) {
		Log.d(TAG,"internal_disconnect islocal:"+user_active_call_disconnect+" state:"+state);
	    State target_state = State.DISCONNECTED;
	    state = target_state;
		RTCManager.getInstance().peerConnectionClose(pcID);
		RTCManager.getInstance().mediaStreamReleaseAll();

		if (user_active_call_disconnect) {
			//User active stop
			try {
				// A failed or missing service interface here is logged and does not stop the rest
				// of the teardown.
				sipAidlInterface.endCall();
			} catch (Exception e) {
				Log.e(TAG, "end call exception:", e);
			}
		}

		Log.d(TAG, "internal_disconnect sipCall.endCall()");
		if(bfcp_conn!=null){
			bfcp_conn.Release();
		}
		Log.d(TAG,"internal_disconnect bfcp_conn.Release()");
		unbindService();
		stopUpdateStats();
		bfcp_conn = null;
		// bfcp_state 1 and floor_status 1 match the values after construction, so the BFCP logic
		// in processAnswer starts from the same state on the next answer.
		bfcp_state = 1;
		floor_status = 1;
		presentiontion_force_state = false;
		localsdp_forremote=null;
	    bfcp_localsdp = null;
		localStream = null;
	    bigStream = null;
	    remoteMainVideo = null;
		localStream2 = null;
		tracks = null;
		localSdp = "";
		remoteSdp = "";
		imageCamera = false;
		current_dtmpsender =  null;
	    if (prefs.isPrintLogs()) {
	    	LogcatUtil.getInstance().stop();
	    }
		Log.d(TAG,"internal_disconnect end");
	}

	/**
	 * Refreshes statistics every 2 s after an initial 2 s delay; the task runs on the Timer
	 * thread.
	 */
	private void startUpdateStats() {
		updateStatsTask = new TimerTask() {
			@Override
			public void run() {
				statistics.updateStats();
			}
		};
		timer.schedule(updateStatsTask, 2000, 2000);
	}

	/**
	 * Cancels only the task, so the shared Timer stays usable, then clears the stream statistics.
	 */
	private void stopUpdateStats() {
        if (updateStatsTask!=null) {
            updateStatsTask.cancel();
            updateStatsTask=null;
        }
		statistics.clearStreamStats();
	}

    public Map<String, SELBEMEXStatistics.VCStreamStats> getMediaStatistics() {
    	return statistics.getStats();
    }

	/**
	 * If statistics is null, the callback is invoked with no arguments so the caller still gets a
	 * reply.
	 */
	public void getAudioStatistics(final VCCallback callback) {
		if (statistics != null) {
			statistics.getAudioStats(callback);
		} else {
			callback.invoke();
		}
	}

	/*
	 * ######################################################################################################
	 * ######################################################################################################
	 *
	 *  WEB RTC section
	 *
	 * ######################################################################################################
	 * ######################################################################################################
	 */

	void getMedia(final boolean autoCommit) {
        // Captures the camera stream, then starts the presentation capture. Missing cameras are
        // reported through onError, but the flow continues with the same constraints.
        final Map<String, Object> mediaConstraints =new HashMap<>();
        mediaConstraints.put("audio", audioSource);
        mediaConstraints.put("video", videoSource);
        String[] cams = RTCManager.getInstance().getCameraDevices();
        String log_cam = "";
        String first_camera="";
        if (cams != null) {
            for (String cam : cams) {
                log_cam += cam + ";";
                // The loop keeps overwriting, so the last device whose name contains "Camera 0" is
                // used as the presentation capture source in getPresentationMedia.
                if (cam.contains("Camera 0")) {
                    first_camera = cam;
                }
            }
        }
        if (cams==null || cams.length==0) {
			rtclistener.onError(ErrorCode.noCameraFound, "no camera device found.");
        	Log.e(TAG, "Not found video camera.");
        }
        Log.i(TAG, "cameras:" + log_cam);
        final String firstCamera = first_camera;

        // The source list is used only to choose facingMode: user when any video device reports
        // front facing, otherwise environment.
        RTCManager.getInstance().mediaStreamTrackGetSources(new RTCManager.CallbackFunction() {
            @Override
            public void invoke(Object[] args) {
                boolean hasFrontCam = false;
                for (int i=0;i<args.length;i++) {
                	List<Map<String, Object>>  devices= (List<Map<String, Object>>) args[i];
                	for (int j=0;j<devices.size();j++) {
                		Map<String, Object> dev = devices.get(j);
                		if (dev.get("kind").equals("video") && dev.get("facing").equals("front")) {
                			hasFrontCam = true;
                			break;
                		}
                	}
                }
                if (!hasFrontCam) {
                	Log.e(TAG, "Not found front camera.");
                }
            	// The boolean video constraint is replaced by a map of capture size, frame rate
            	// and source only when videoSource is true.
            	if ((boolean) mediaConstraints.get("video")) {
                    Map<String, Object> video = new HashMap<>();
                    Map<String, Object> vmadata = new HashMap<>();
                    vmadata.put("width", prefs.getVideoWidthCapture());
                    vmadata.put("height", prefs.getVideoHeightCapture());
					vmadata.put("fps", prefs.getFpsCapture());
                                        if(imageCamera) {
                                            vmadata.put("mediaSource", "imageCamera");
                                        }
                    else {
                                            vmadata.put("mediaSource", "camera");
                                        }
                    vmadata.put("filePath", prefs.getImageFilePath());
                    video.put("mandatory", vmadata);
                    video.put("facingMode", hasFrontCam? "user" : "environment");

                    mediaConstraints.put("video", video);
            	}

                RTCManager.getInstance().getUserMedia(mediaConstraints, new RTCManager.CallbackFunction() {
                    @Override
                    public void invoke(Object[] args) {
                        // The result array is positional: 0 is the local stream, 1 maps track kind
                        // to track id, 2 the stream added to the peer connection, and 4 a second
                        // local stream present only when the array has exactly five entries.
                        localStream = args[0].toString();
                        tracks = (Map<String, String>)args[1];
	                    if (args.length>2){
		                    bigStream = args[2].toString();
	                    }
	                    if (args.length==5) {
		                    localStream2 = args[4].toString();
	                    }
						rtclistener.onLocalStream(null,localStream,"camera");
						// The presentation capture starts only after the camera stream exists, so
						// addStream sees both streams.
						getPresentationMedia(firstCamera);
                    }
                }, new RTCManager.CallbackFunction() {
                    @Override
                    public void invoke(Object[] args) {
                    	Log.i(TAG, "getUserMedia error"+args.toString());
                    }
                });
            }
        });
	}

	/**
	 * Captures the presentation source without audio using the presentation size and frame rate
	 * preferences. An optional preview stream is reported as HDMI_IN, and addStream runs only
	 * after success.
	 */
	private void getPresentationMedia(String deviceId) {
		final Map<String, Object> mediaConstraints =new HashMap<>();
        mediaConstraints.put("audio", false);
        mediaConstraints.put("video", true);
        Map<String, Object> video = new HashMap<>();
        Map<String, Object> vmadata = new HashMap<>();
        vmadata.put("width", prefs.getVideoPresentationWidthCapture());
        vmadata.put("height", prefs.getVideoPresentationHeightCapture());
		vmadata.put("fps", prefs.getFpsPresentationCapture());
        vmadata.put("mediaSource", "sipPresentation");
        video.put("mandatory", vmadata);
        video.put("sourceId", deviceId);

        mediaConstraints.put("video", video);

        RTCManager.getInstance().getUserMedia(mediaConstraints, new RTCManager.CallbackFunction() {
            @Override
            public void invoke(Object[] args) {
                presentationStream = args[0].toString();	//PR streamLabel
				rtclistener.onLocalStream(null,presentationStream,"presentation");
				if(args.length>1 && args[1]!=null) {
					presentationPreviewStream = args[1].toString();
					rtclistener.onLocalStream(null,presentationPreviewStream,"HDMI_IN");
				}
                addStream();
            }
        }, new RTCManager.CallbackFunction() {
            @Override
            public void invoke(Object[] args) {
            	Log.i(TAG, "Bitmap getUserMedia error"+args.toString());
            }
        });
	}

    /**
     * Adds the main stream first and the presentation stream second; the SDP code in this class
     * treats the first m=video as main video and the second as presentation.
     */
    private void addStream() {
        RTCManager.getInstance().peerConnectionAddStream(bigStream, pcID);
    	RTCManager.getInstance().peerConnectionAddStream(presentationStream, pcID);
    	pcCreateOffer();
    }

    /**
     * Called once from addStream and again when ICE gathering completes; only the second offer,
     * made in CONNECTING, is sent to the SIP peer by pcOfferCreated.
     */
    private void pcCreateOffer() {
    	Map<String, String> parameters = new HashMap<String,String>();
    	parameters.put("OfferToReceiveAudio", recvAudio? "true":"false");
    	parameters.put("OfferToReceiveVideo", recvVideo? "true":"false");

    	RTCManager.getInstance().peerConnectionCreateOffer(pcID, parameters, new RTCManager.CallbackFunction() {
			@Override
			public void invoke(Object[] args) {
				// Only a Map result carries an SDP; any other result is ignored.
				if (args[0] instanceof Map<?, ?>) {
					Map<String, String> desc = (Map<String, String>) args[0];
					String sdp = desc.get("sdp");
					pcOfferCreated(sdp);
				}
        	}
        });
	}

	/**
	 * Replaces every direction attribute inside the second and later video sections with a=aline.
	 * Example with aline recvonly: a=sendrecv in the presentation section becomes a=recvonly,
	 * while the audio and main video sections are unchanged. If no direction line is found,
	 * a=aline is added at the end of the SDP. Returns null for null input, and the output always
	 * ends with CRLF.
	 */
	public String changePresentationDirection(String sdp, String aline) {
		if (sdp == null) {
			Logging.e(TAG, "sdp should not be null");
			return null;
		}
		String[] lines = sdp.split("\r\n");

		boolean beginFound=false;
		boolean videoFound=false;
		boolean setOneD=false;
		List<String> mutatedSDP = new ArrayList<String>();
		for(int i=0;i<lines.length;i++){
			// An m=audio line ends the rewritten region; other m-lines after the presentation
			// video stay inside it.
			if(lines[i].contains("m=audio"))
				beginFound=false;
			// beginFound turns on only at the second m=video, so the main video section's
			// direction is left alone.
			if(lines[i].contains("m=video")){
				if(videoFound)
					beginFound=true;
				videoFound=true;
			}
			if(beginFound){
				if(lines[i].startsWith("a=sendrecv") || lines[i].startsWith("a=sendonly") || lines[i].startsWith("a=recvonly") || lines[i].startsWith("a=inactive")){
					setOneD= true;
					mutatedSDP.add("a="+aline);
				}else{
					mutatedSDP.add(lines[i]);
				}
			}else{
				mutatedSDP.add(lines[i]);
			}
		}
		if(!setOneD)
			mutatedSDP.add("a="+aline);

		return join(mutatedSDP.toArray(),"\r\n")+"\r\n";
	}

    /**
     * Rebuilds the local codec maps from a WebRTC SDP. Sections are counted as audio, first video,
     * then every later video as presentation. For example "a=rtpmap:111 opus/48000/2" in audio
     * stores 111 as OPUS/48000/2. fmtp lines with profile-level-id then replace the H264 name of
     * that payload with a profile id.
     */
    private void getLocalCapabilities(String sdp){
    	String[] lines = sdp.split("\r\n");
    	local_audio_codecs.clear();
		local_audio_seq.clear();
    	local_video_codecs.clear();
		local_video_seq.clear();
        local_presentation_codecs.clear();
		local_presentation_seq.clear();

    	boolean videoFound=false;
    	int section=0;		//1=audio, 2=main video, 3=presentation

    	for(int i=0;i<lines.length;i++){
    		if(lines[i].startsWith("m=audio")){
        		section=1;
        	}
        	if(lines[i].startsWith("m=video")){
        		if(!videoFound){
        			section=2;
        		}else{
        			section=3;
        		}
        		videoFound = true;
        	}
        	if(lines[i].startsWith("a=rtpmap:")){
    			// An rtpmap value with parameters separated by spaces gives more than two fields
    			// and is skipped.
    			String[] codec = lines[i].substring(9).split("\\s+");
    			if(codec.length==2){
    				if(section==1){
    					local_audio_codecs.put(codec[0], codec[1].toUpperCase());
						local_audio_seq.add(codec[0]);
    				}else if(section==2){
    					local_video_codecs.put(codec[0], codec[1].toUpperCase());
						local_video_seq.add(codec[0]);
                    }else if(section==3){
                        local_presentation_codecs.put(codec[0], codec[1].toUpperCase());
						local_presentation_seq.add(codec[0]);
                    }
                }
        	}
        	// The two characters after profile-level-id= pick the profile: 42e01f gives 42, which
        	// maps to H264_BASE or H264_BASE0, and 64 maps to H264_HIGH whatever the packetization
        	// mode. Audio sections are not mapped here.
        	int idx = lines[i].indexOf("profile-level-id=");
			if(idx>0){
				String profile_id = lines[i].substring(idx+17,idx+19);

				//try to get payload type
				String nb =null;
				int idx2 = lines[i].indexOf("a=fmtp:");
				if(idx2>=0){
					// The payload type is the text between "a=fmtp:" and the first space; for
					// "a=fmtp:102 level-asymmetry-allowed=1" it is 102.
					int idx3 = lines[i].indexOf(' ');
                    if (idx3>idx2) {
                        nb = lines[i].substring(idx2+7, idx3);
                    }
				}
				if(profile_id.equals("42") && nb!=null){
                    String codec_id;
                    if(lines[i].contains("packetization-mode=1")){
                        codec_id = CODEC_H264_BASE;
                    }else{
                        codec_id = CODEC_H264_BASE0;
                    }
					if(section==2){
                        local_video_codecs.put(nb, codec_id);
					}
					if(section==3){
                        local_presentation_codecs.put(nb, codec_id);
					}
				}
                if(profile_id.equals("64") && nb!=null){
                    if(section==2){
                        local_video_codecs.put(nb, "H264_HIGH");
                    }
                    if(section==3){
                        local_presentation_codecs.put(nb, "H264_HIGH");
                    }
                }
			}
    	}
    }


    /**
     * Turns the WebRTC offer into the SIP offer for outgoing calls. AVPF becomes AVP in m-lines,
     * a=mid becomes content and label lines, ICE, candidate, extmap, SSRC lines and BUNDLE are
     * removed, as are rtcp-fb lines without RTX and crypto lines when disabled. Suffixed audio
     * codec names are reduced to their plain names.
     */
    private String alternateLocal4SIP(String localsdp){
		/*
		* m=audio 9 UDP/TLS/RTP/SAVPF 111 103 104 0 8 106 105 13 126
		* a=crypto:0 AES_CM_128_HMAC_SHA1_32 inline:XXX
    	* a=rtcp-mux
    	*
		* */
		String[] lines = localsdp.split("\r\n");
		List<String> mutatedSDP = new ArrayList<String>();

		// Also fixes bfcp_ip, which the BFCP section appended later in appendInitialBFCP uses.
		bfcp_ip = getDefaultRemoteIP(localsdp);
		int i_section=0;
		boolean isMainVideo= true;
		for(int i=0;i<lines.length;i++){
			if(lines[i].startsWith("m=audio")){
				// replace turns "UDP/TLS/RTP/SAVPF" into "UDP/TLS/RTP/SAVP" and "RTP/AVPF" into
				// "RTP/AVP"; the payload list is kept.
				mutatedSDP.add(lines[i].replace("AVPF","AVP"));
				i_section=1;
			}else if(lines[i].startsWith("m=video")){
				if(isMainVideo) {
					mutatedSDP.add(lines[i].replace("AVPF","AVP"));
					i_section=2;
					isMainVideo = false;
				}else{
					mutatedSDP.add(lines[i].replace("AVPF","AVP"));
					i_section=3;
				}
			}else if(i_section==0){		//session block
				if (lines[i].startsWith("a=group:BUNDLE")) {
					//ignore
					continue;
				}
				// The session c= and b=AS lines go right before t=; with bandwidthIn 1024 the line
				// is b=AS:1024.
				if(lines[i].startsWith("t=")){
					mutatedSDP.add("c=IN IP4 " + bfcp_ip);
					mutatedSDP.add("b=AS:" + bandwidthIn);
				}
				mutatedSDP.add(lines[i]);
			}else{
				// Audio loses its mid with no replacement; the main video is labelled 1 and the
				// presentation 3, the same defaults as the label fields.
				if(lines[i].startsWith("a=mid:")){
					if(i_section==2){	//main video
						mutatedSDP.add("a=content:main");
						mutatedSDP.add("a=label:1");
					}
					if(i_section==3){	//presentation
						mutatedSDP.add("a=content:slides");
						mutatedSDP.add("a=label:3");
					}
					continue;
				}

				String whole = lines[i];
				if(whole.startsWith("a=candidate:"))
				{
					continue;
				}
				if(whole.startsWith("a=extmap:"))
				{
					continue;
				}

				if(whole.startsWith("a=ice-"))
				{
					continue;
				}
				if(whole.startsWith("a=ssrc-group:") || whole.startsWith("a=ssrc:"))
				{
					continue;
				}


				if(whole.startsWith("a=rtcp-fb:") && this.enable_rtx==false)
				{
					continue;
				}

				if(disable_encryption && whole.startsWith("a=crypto:"))
				{
					continue;
				}

				//try to use different codecs
				if(i_section==1) {		// audio
					// SIP peers get the plain G7221 or G719 name; modifySIPSDP4RTC adds the suffix
					// back from the fmtp bitrate in the answer.
					if (whole.contains("G7221c")) {
						mutatedSDP.add(whole.replace("G7221c", "G7221"));
					}else if (whole.contains("G7221b")) {
						mutatedSDP.add(whole.replace("G7221b", "G7221"));
					}else if (whole.contains("G719b")) {
						mutatedSDP.add(whole.replace("G719b", "G719"));
					}else if (whole.contains("G719c")) {
						mutatedSDP.add(whole.replace("G719c", "G719"));
					}else{
						mutatedSDP.add(whole);
					}
				}else{				// video
					mutatedSDP.add(whole);
				}
			}
		}

		return join(mutatedSDP.toArray(),"\r\n")+"\r\n";


    }

    /**
     * Exact 42e01f profile ids are replaced by 42e028, and any profile id starting with 64 becomes
     * 640029. For example profile-level-id=640c1f becomes 640029. SSRC rewriting and payload
     * unification follow.
     */
    private String mutateOfferSDP(String localsdp){
        String sdpstr = localsdp.replaceAll("profile-level-id=42e01f", "profile-level-id=42e028");

        sdpstr = sdpstr.replaceAll("profile-level-id=64[0-9,a-f]+", "profile-level-id=640029");
    	return adjustLocalVideoCodecs(modifySdpVideoSsrcLines(sdpstr));
    }

    /**
     * Splits the SDP into the part before the first video section, the main video section and the
     * presentation section, and passes each video section to SDPTransform with the H264 id list.
     * If there is no "\r\nm=video", the SDP is returned unchanged.
     */
    private String adjustLocalVideoCodecs(String sdp) {
        String mutated = sdp;

        List<String> h264codecList = new ArrayList<>();
        SDPTransform.setRTXStatus(this.enable_rtx);
        h264codecList.add(CODEC_H264_PROFILE);
        h264codecList.add(CODEC_H264_BASE);
        h264codecList.add(CODEC_H264_BASE0);

        int videoMline1 = mutated.indexOf("\r\nm=video");
        if (videoMline1 > 0) {
            // Adding 2 skips the CRLF, so each video substring starts at "m=video".
            videoMline1 = videoMline1 + 2;
            String sdpNVideo2 = mutated.substring(0,videoMline1);		//contains main video and audio
            String mainVideoMLine = mutated.substring(videoMline1);
            String videoMLine3 = "";						//contains presentation video mline
            // The search starts at 7 to skip the m=video at the start of mainVideoMLine and find the
            // presentation section.
            int videoMlineindex3 = mainVideoMLine.indexOf("\r\nm=video",7);	//find next mline
            if (videoMlineindex3 > 0) {
                videoMlineindex3 = videoMlineindex3 + 2;
                videoMLine3 = mainVideoMLine.substring(videoMlineindex3);
                mainVideoMLine = mainVideoMLine.substring(0, videoMlineindex3);
            }
            // A presentation section is transformed only when a second m=video was found.
            mainVideoMLine = SDPTransform.uniformOfferSDPCodecsPayload(mainVideoMLine,h264codecList);
            if (videoMLine3.length() > 0) {
                h264codecList.remove("H265");
                videoMLine3 = SDPTransform.uniformOfferSDPCodecsPayload(videoMLine3,h264codecList);
            }
            mutated = sdpNVideo2+mainVideoMLine+videoMLine3;
        }
        return mutated;
    }

    /**
     * Turns SAVPF into AVPF in m-lines, removes crypto when disabled, and fixes SSRCs in each
     * video section: 1000 for the first, 10000 for every later one. The first a=ssrc-group line
     * keeps its last SSRC and gets the fixed value first; "a=ssrc-group:FID 111 222" becomes
     * "a=ssrc-group:FID 1000 222".
     */
    public String modifySdpVideoSsrcLines(String sdp) {

		String[] lines = sdp.split("\r\n");
		List<String> mutatedSDP = new ArrayList<String>();

		String sdpssrc="1000";
		boolean in_video = false;
		boolean isMainVideo= true;
		int ssrc_group_line=0;
		int first_ssrc_line = 0;
		for(int i=0;i<lines.length;i++){
			if(lines[i].contains("m=audio")){
				lines[i] = lines[i].replace("SAVPF", "AVPF");
				in_video=false;
				ssrc_group_line=0;
			}
			if(lines[i].contains("m=video")){
				if(isMainVideo) {
					isMainVideo = false;
				}else{
					sdpssrc = "10000";
				}
				lines[i] = lines[i].replace("SAVPF", "AVPF");
				ssrc_group_line=0;
				first_ssrc_line=0;
				in_video = true;
			}
			if(disable_encryption && lines[i].startsWith("a=crypto:")){
				continue;
			}

			if(in_video) {
				//rewrite the ssrc-group line and the ssrc lines following it to the fixed ssrc
				if (lines[i].contains("a=ssrc-group:")) {
					ssrc_group_line++;
				}
				// The next four lines after that group, whatever SSRC they carry, are rebuilt as
				// "a=ssrc:" plus the fixed value plus the text from their first space. So
				// "a=ssrc:222 cname:x" becomes "a=ssrc:1000 cname:x"; these lines are expected to
				// be a=ssrc lines.
				if (ssrc_group_line==1 && first_ssrc_line==0) {
					int groupidx = lines[i].indexOf(" ");
					int virgule = lines[i].lastIndexOf(" ");
					mutatedSDP.add(lines[i].substring(0, groupidx + 1) + sdpssrc + lines[i].substring(virgule));
					first_ssrc_line++;
				}else if(ssrc_group_line==1 && first_ssrc_line<=4) {
					int virgule_x = lines[i].indexOf(" ");
					mutatedSDP.add(lines[i].substring(0, 7) + sdpssrc + lines[i].substring(virgule_x));
					first_ssrc_line++;
				}else{
					mutatedSDP.add(lines[i]);
				}
			}else{
				mutatedSDP.add(lines[i]);
			}
		}

		return join(mutatedSDP.toArray(),"\r\n")+"\r\n";
    }

    /**
     * Builds the SIP answer to the peer's offer from the local WebRTC offer. It gathers the remote
     * codecs and m-line order, splits local payloads into common and dropped per section, sets up
     * or reuses BFCP, drops RTX payloads whose primary was dropped, copies only accepted local
     * lines, and finally reorders the sections to the remote order. It reads the local codec maps,
     * which getLocalCapabilities must have filled.
     */
    private String negotiateCapabilites(String remote_sdp, String local_sdp){
        String[] local_lines = local_sdp.split("\r\n");
        String[] remote_lines = remote_sdp.split("\r\n");
        List<String> remote_audio_codecs = new ArrayList<String>();
        List<String> remote_video_codecs = new ArrayList<String>();
        List<String> remote_presentation_codecs = new ArrayList<String>();
        List<String> common_audio_pts = new ArrayList<String>();
        List<String> common_video_pts = new ArrayList<String>();
        List<String> common_presentation_pts = new ArrayList<String>();
        List<String> dropped_audio_pts = new ArrayList<String>();
        List<String> dropped_video_pts = new ArrayList<String>();
        List<String> dropped_presentation_pts = new ArrayList<String>();
        List<String> mutatedSDP = new ArrayList<String>();
        HashMap<String,String> g7221_payloads = new HashMap<String,String>();
        HashMap<String,String> g719_payloads = new HashMap<String,String>();
        Log.w(TAG, "nego incoming call remote_offfer=" + remote_sdp.length());
        // bfcp_ip comes from the local SDP so the c= lines and BFCP section of the answer name a
        // local address.
        bfcp_ip = getDefaultRemoteIP(local_sdp);
        List<String> mlines = new ArrayList<String>();
        HashMap<String,String> ext_mlines = new HashMap<String,String>();
        int ext_index = 1;
        boolean isMainVideo = true;
        int section = 0;		//1=audio, 2=main video, 3=presentation
        boolean has_presentation = false;

        // collect the remote codecs and the order of remote mlines
        for(int i=0;i<remote_lines.length;i++){
            // The first m=video is main and every later one counts as presentation. Any other
            // m-line that is not UDP/BFCP is answered as rejected: "m=application 5000 UDP/X 100"
            // becomes "m=application 0 UDP/X 0", stored under i1, i2 and so on.
            if(remote_lines[i].startsWith("m=audio")){
                mlines.add("audio");
                section = 1;
            }else if(remote_lines[i].startsWith("m=video")){
                if(isMainVideo){
                    mlines.add("video");
                    section = 2;
                }else{
                    mlines.add("presentation");
                    has_presentation = true;
                    section = 3;
                }
                isMainVideo = false;
            }else if(remote_lines[i].startsWith("m=") && remote_lines[i].indexOf("UDP/BFCP")<0){
                //unsupported mline is answered with port 0
                String[] fields = remote_lines[i].split("\\s+");
                if(fields.length>=2){
                    fields[1] = "0";
                }
                if(fields[0].startsWith("m=application") && fields.length>3){
                    fields[3] = "0";
                }
                ext_mlines.put("i"+ext_index, join(fields, " ")+"\r\n");
                mlines.add("i"+ext_index);
                ext_index++;
            }else if(remote_lines[i].startsWith("m=") && remote_lines[i].indexOf("UDP/BFCP")>0){
                mlines.add("bfcp");
            }

            // G7221 and G719 rtpmaps are held by payload type until their fmtp reveals the
            // bitrate; other names are added upper-cased, for example "a=rtpmap:9 G722/8000" adds
            // G722/8000.
            if(remote_lines[i].startsWith("a=rtpmap:")){
                String[] codec = remote_lines[i].substring(9).split("\\s+");
                if(codec.length==2){
                    if(section==1){
                        Log.w(TAG, "nego audio codec=" + codec[0] + " " + codec[1]);
                        if(remote_lines[i].contains("G7221")){
                            g7221_payloads.put(codec[0], codec[1].toUpperCase());
                        }else if(remote_lines[i].contains("G719")){
                            g719_payloads.put(codec[0], codec[1].toUpperCase());
                        }else{
                            remote_audio_codecs.add(codec[1].toUpperCase());
                        }
                    }else if(section==2){
                        remote_video_codecs.add(codec[1].toUpperCase());
                    }else if(section==3){
                        remote_presentation_codecs.add(codec[1].toUpperCase());
                    }
                }
            }
            // Names get a suffix matching the upper-cased local names: rtpmap 115 G7221/32000 with
            // "a=fmtp:115 bitrate=24000" gives G7221C/32000. A held rtpmap without a matching
            // bitrate or CBR fmtp never enters the remote list.
            if(section==1 && remote_lines[i].startsWith("a=fmtp:") && (remote_lines[i].contains("bitrate=") || remote_lines[i].contains("CBR="))){
                String[] s = remote_lines[i].split("\\s+")[0].split(":");
                if(s.length==2 && g7221_payloads.containsKey(s[1])){
                    String codecName = g7221_payloads.get(s[1]);
                    String target = "G7221";
                    if(remote_lines[i].contains("bitrate=32000")){
                        target = "G7221B";
                    }
                    if(remote_lines[i].contains("bitrate=24000")){
                        target = "G7221C";
                    }
                    remote_audio_codecs.add(codecName.replace("G7221", target));
                    continue;
                }
                if(s.length==2 && g719_payloads.containsKey(s[1])){
                    String codecName = g719_payloads.get(s[1]);
                    String target = "G719";
                    // When a line holds both values, the later check wins, so =32000 gives G719C.
                    if(remote_lines[i].contains("=48000")){
                        target = "G719B";
                    }
                    if(remote_lines[i].contains("=32000")){
                        target = "G719C";
                    }
                    remote_audio_codecs.add(codecName.replace("G719", target));
                    continue;
                }
            }
            int idx = remote_lines[i].indexOf("profile-level-id=");
            if(idx>0){
                // Remote profile 64 is split by packetization mode into H264_HIGH and H264_HIGH0,
                // while local profile 64 payloads are always H264_HIGH.
                String profile_id = remote_lines[i].substring(idx+17, idx+19);
                if(profile_id.equals("42")){
                    String codec_id;
                    if(remote_lines[i].contains("packetization-mode=1")){
                        codec_id = CODEC_H264_BASE;
                    }else{
                        codec_id = CODEC_H264_BASE0;
                    }
                    if(section==2){
                        remote_video_codecs.add(codec_id);
                    }
                    if(section==3){
                        remote_presentation_codecs.add(codec_id);
                    }
                }
                if(profile_id.equals("64")){
                    String codec_id;
                    if(remote_lines[i].contains("packetization-mode=1")){
                        codec_id = "H264_HIGH";
                    }else{
                        codec_id = "H264_HIGH0";
                    }
                    if(section==2){
                        remote_video_codecs.add(codec_id);
                    }
                    if(section==3){
                        remote_presentation_codecs.add(codec_id);
                    }
                }
            }
        }

        // split local payload types into common and dropped ones
        for(int i=0;i<local_audio_seq.size();i++){
            // Audio matches the exact name or the name with /1 appended, so local PCMU/8000 also
            // matches remote PCMU/8000/1. Local OPUS/48000/2 matches a remote OPUS/48000 or
            // OPUS/48000/1.
            String pt = (String) local_audio_seq.get(i);
            String codecname = local_audio_codecs.get(pt);
            Log.w(TAG, "nego local audio codec=" + codecname);
            String codecname_channels = (!codecname.endsWith("/1") && !codecname.endsWith("/2")) ? codecname + "/1" : codecname;
            if(remote_audio_codecs.contains(codecname) || remote_audio_codecs.contains(codecname_channels)){
                Log.w(TAG, "nego got the common audio codecname=" + codecname);
                common_audio_pts.add(pt);
            }else if(codecname.startsWith("OPUS/48000") && (remote_audio_codecs.contains("OPUS/48000") || remote_audio_codecs.contains("OPUS/48000/1"))){
                Log.w(TAG, "nego got the common audio codecname(2)=" + codecname);
                common_audio_pts.add(pt);
            }else{
                dropped_audio_pts.add(pt);
            }
        }
        for(int i=0;i<local_video_seq.size();i++){
            String pt = (String) local_video_seq.get(i);
            String codecname = local_video_codecs.get(pt);
            // Video and presentation need an exact name match, so an H264 payload matches only
            // when both sides map to the same profile id.
            if(remote_video_codecs.contains(codecname)){
                Log.w(TAG, "nego the common video codecname=" + codecname);
                common_video_pts.add(pt);
            }else{
                dropped_video_pts.add(pt);
            }
        }
        for(int i=0;i<local_presentation_seq.size();i++){
            String pt = (String) local_presentation_seq.get(i);
            String codecname = local_presentation_codecs.get(pt);
            Log.w(TAG, "local presentation codec=" + codecname);
            if(remote_presentation_codecs.contains(codecname)){
                Log.w(TAG, "nego got the common presentation codecname=" + codecname);
                common_presentation_pts.add(pt);
            }else{
                dropped_presentation_pts.add(pt);
            }
        }
        // These start true for a section with no common payload; the answer then gives that
        // section port 0 or leaves it out.
        boolean audio_inactive = common_audio_pts.size()==0;
        boolean video_inactive = common_video_pts.size()==0;
        boolean presentation_inactive = common_presentation_pts.size()==0;
        // BFCP over UDP is recognised only with a space after UDP/BFCP. In state 2 or 4 the stored
        // section is reused and state 4 becomes 2; without BFCP in the offer, a live connection in
        // state 2 or 4 is released and bfcp_state is left unchanged.
        boolean has_mbfcp = remote_sdp.contains("UDP/BFCP ");
        Log.w(TAG, "nego has_mbfcp=" + has_mbfcp);
        String bfcp_body;
        if(has_mbfcp){
            if(bfcp_state!=4 && bfcp_state!=2){
                bfcp_body = checkAndInitialBFCPConnection(remote_sdp, has_presentation);
            }else{
                bfcp_body = latest_bfcp_line;
                bfcp_state = 2;
            }
        }else{
            if(bfcp_state==2 || bfcp_state==4){
                if(bfcp_conn!=null){
                    bfcp_conn.Release();
                    bfcp_conn = null;
                }
            }
            bfcp_body = null;
        }

        // drop rtx payloads whose primary payload was dropped
        boolean mainVideo = true;
        // RTX pass: a local fmtp with " apt=N" whose N is not common moves its own payload from
        // common to dropped. Example: 97 with apt=96 is dropped when 96 was dropped.
        List<String> dropped_pts = null;
        List<String> common_pts = null;
        for(int i=0;i<local_lines.length;i++){
            if(local_lines[i].startsWith("m=audio")){
                dropped_pts = dropped_audio_pts;
                common_pts = common_audio_pts;
            }else if(local_lines[i].startsWith("m=video")){
                if(mainVideo){
                    mainVideo = false;
                    common_pts = common_video_pts;
                    dropped_pts = dropped_video_pts;
                }else{
                    dropped_pts = dropped_presentation_pts;
                    common_pts = common_presentation_pts;
                }
            }else if(dropped_pts!=null && local_lines[i].startsWith("a=fmtp:")){
                int idx = local_lines[i].indexOf(" apt=");
                if(idx>0){
                    String[] apt = local_lines[i].substring(idx+1).split("=");
                    if(apt.length==2 && !common_pts.contains(apt[1])){
                        String[] s = local_lines[i].split("\\s+")[0].split(":");
                        if(s.length==2 && common_pts.contains(s[1])){
                            dropped_pts.add(s[1]);
                            common_pts.remove(s[1]);
                        }
                    }
                }
            }
        }

        // Second pass over the local lines writes the answer. m-lines are rebuilt with only the
        // common payloads, and each section's dropped list filters its attribute lines.
        int i_section = 0;
        List<String> dropped = null;
        boolean isMain = true;
        for(int i=0;i<local_lines.length;i++){
            if(local_lines[i].startsWith("m=audio")){
                if(common_audio_pts.size()>0){
                    // The cut keeps text up to and including "RTP/AVPF " and then AVPF becomes
                    // AVP: "m=audio 9 UDP/TLS/RTP/AVPF 111 103" with common 111 and 0 becomes
                    // "m=audio 9 UDP/TLS/RTP/AVP 111 0".
                    int idx = local_lines[i].indexOf("RTP/AVPF");
                    mutatedSDP.add(local_lines[i].substring(0, idx+9).replace("AVPF","AVP") + join(common_audio_pts.toArray(), " "));
                    dropped = dropped_audio_pts;
                    i_section = 1;
                }else{
                    // With no common audio a rejected placeholder section is written instead, and
                    // the local audio lines are then skipped because audio_inactive is true.
                    mutatedSDP.add("m=audio 0 RTP/AVPF 0 8");
                    mutatedSDP.add("c=IN IP4 " + bfcp_ip);
                    mutatedSDP.add("a=inactive");
                    mutatedSDP.add("a=rtpmap:0 PCMU/8000");
                    mutatedSDP.add("a=rtpmap:8 PCMA/8000");
                    dropped = dropped_audio_pts;
                    i_section = 1;
                    audio_inactive = true;
                }
            }else if(local_lines[i].startsWith("m=video")){
                if(isMain){
                    if(common_video_pts.size()>0){
                        int idx = local_lines[i].indexOf("RTP/AVPF");
                        mutatedSDP.add(local_lines[i].substring(0, idx+9).replace("AVPF","AVP") + join(common_video_pts.toArray(), " "));
                        dropped = dropped_video_pts;
                        isMain = false;
                        i_section = 2;
                    }else{
                        mutatedSDP.add("m=video 0 RTP/AVPF 100");
                        mutatedSDP.add("c=IN IP4 " + bfcp_ip);
                        mutatedSDP.add("a=inactive");
                        mutatedSDP.add("a=rtpmap:100 H264/90000");
                        dropped = dropped_video_pts;
                        isMain = false;
                        i_section = 2;
                        video_inactive = true;
                    }
                }else{
                    // Unless BFCP is unused (3), the presentation m-line is written only when the
                    // remote offered presentation and a payload is common. With BFCP unused but
                    // offered, a rejected m=video replaces it.
                    if(bfcp_state!=3){
                        if(has_presentation && !presentation_inactive){
                            int idx = local_lines[i].indexOf("RTP/AVPF");
                            mutatedSDP.add(local_lines[i].substring(0, idx+9).replace("AVPF","AVP")
                                    + join(common_presentation_pts.toArray(), " "));
                        }
                    }else if(has_mbfcp){
                        mutatedSDP.add("m=video 0 RTP/AVPF 100");
                        dropped = dropped_presentation_pts;
                        i_section = 3;
                        presentation_inactive = true;
                        continue;
                    }
                    dropped = dropped_presentation_pts;
                    i_section = 3;
                }
            }else if((i_section!=1 || !audio_inactive) && (i_section!=2 || !video_inactive)
                    && (i_section!=3 || (!presentation_inactive && has_mbfcp && bfcp_state!=3))){
                // Lines reach here only for active sections; presentation lines also need BFCP in
                // the offer and bfcp_state not 3. Session lines drop BUNDLE, and c=, b=AS and
                // a=tools are placed around t=.
                if(i_section==0){		//session block
                    if(!local_lines[i].startsWith("a=group:BUNDLE")){
                        if(local_lines[i].startsWith("t=")){
                            mutatedSDP.add("c=IN IP4 " + bfcp_ip);
                            mutatedSDP.add("b=AS:" + bandwidthIn);
                        }
                        mutatedSDP.add(local_lines[i]);
                        if(local_lines[i].startsWith("t=")){
                            mutatedSDP.add("a=tools:webrtcsip 1.0");
                        }
                    }
                }else if(local_lines[i].startsWith("a=mid:")){
                    if(i_section==2){	//main video
                        mutatedSDP.add("a=content:main");
                        mutatedSDP.add("a=label:1");
                    }
                    if(i_section==3){	//presentation
                        mutatedSDP.add("a=content:slides");
                        mutatedSDP.add("a=label:3");
                    }
                }else{
                    // rtcp-fb, rtpmap and fmtp lines whose payload type was dropped are removed,
                    // and so is any line naming a dropped payload in apt=.
                    if(local_lines[i].startsWith("a=rtcp-fb:") || local_lines[i].startsWith("a=rtpmap:")
                            || local_lines[i].startsWith("a=fmtp:")){
                        String[] s = local_lines[i].split("\\s+")[0].split(":");
                        if(s.length==2 && dropped.indexOf(s[1])>=0){
                            continue;
                        }
                    }
                    int idx = local_lines[i].indexOf(" apt=");
                    if(idx>0){
                        String[] apt = local_lines[i].substring(idx+1).split("=");
                        if(apt.length==2 && dropped.indexOf(apt[1])>=0){
                            continue;
                        }
                    }
                    String whole = local_lines[i];
                    // ICE, candidate, extmap, rtcp-mux and SSRC lines are not sent to the SIP
                    // peer, nor are rtcp-fb lines without RTX.
                    if(whole.startsWith("a=candidate:") || whole.startsWith("a=extmap:")
                            || whole.startsWith("a=ice-") || whole.startsWith("a=rtcp-mux")
                            || whole.startsWith("a=ssrc-group:") || whole.startsWith("a=ssrc:")
                            || (whole.startsWith("a=rtcp-fb:") && !enable_rtx)){
                        continue;
                    }
                    // As in alternateLocal4SIP, suffixed audio names go out as plain G7221 or
                    // G719.
                    if(i_section==1){		// audio
                        if(whole.contains("G7221c")){
                            mutatedSDP.add(whole.replace("G7221c", "G7221"));
                            continue;
                        }
                        if(whole.contains("G7221b")){
                            mutatedSDP.add(whole.replace("G7221b", "G7221"));
                            continue;
                        }
                        if(whole.contains("G719c")){
                            mutatedSDP.add(whole.replace("G719c", "G719"));
                            continue;
                        }
                        if(whole.contains("G719b")){
                            mutatedSDP.add(whole.replace("G719b", "G719"));
                            continue;
                        }
                    }
                    mutatedSDP.add(whole);
                }
            }
        }
        // The result is always in local order (session, audio, video, presentation) before
        // adjustMlineSequence reorders it.
        return adjustMlineSequence(join(mutatedSDP.toArray(), "\r\n")+"\r\n", mlines, bfcp_body, ext_mlines);
    }

    /**
     * Cuts result at the first m=audio and at the first and second m=video, then appends the
     * pieces in the remote m-line order recorded in mlines. Example: remote order audio, video,
     * bfcp, presentation gives audio, video, the BFCP section, presentation. result must contain
     * an m=audio before its first m=video.
     */
    private String adjustMlineSequence(String result, List<String> mlines, String bfcp_body, HashMap<String,String> ext_mlines){
        int offset0 = result.indexOf("m=audio");
        String cleaned = result.substring(0,offset0);
        int offset1 = result.indexOf("m=video");
        String audio = result.substring(offset0,offset1);
        int offset2 = result.indexOf("m=video",offset1+7);
        String video = result.substring(offset1);
        String presentation = "";
        String bfcp = "";
        if(offset2>0){
                video = result.substring(offset1,offset2);
                presentation = result.substring(offset2);
        }
        Object[] mlines_arr = mlines.toArray();
        String log = String.format(" nego bfcp_state=%d mlines=%d result len=%d", bfcp_state, mlines_arr.length,
                result.length());
        Log.w(TAG, log);

        for(int i=0;i<mlines_arr.length;i++) {
            String section = (String) mlines_arr[i];
            if(section.equals("audio")){
                cleaned += audio;
            }
            if(section.equals("video")){
                cleaned += video;
            }
            if(section.equals("presentation")){
                cleaned += presentation;
            }
            // A missing BFCP body, or BFCP unused (3), gives a rejected BFCP section with port 0
            // so the answer still has one section per offered m-line.
            if(section.equals("bfcp")){
                if(bfcp_body!=null && bfcp_state!=3){
                    cleaned += bfcp_body;
                } else{
                    // answer the bfcp mline as disabled
                    bfcp= "m=application 0 UDP/BFCP *\r\n";
                    bfcp += "c=IN IP4 "+ bfcp_ip +"\r\n";
                    cleaned += bfcp;
                }
            }
            // Keys i1, i2 and so on are the rejected extra m-lines recorded by
            // negotiateCapabilites, added back in place.
            if (section.startsWith("i")) {
                String extra_mline =(String) ext_mlines.get(section);
                if (extra_mline != null) {
                    cleaned += extra_mline;
                }
            }
        }
        Log.w(TAG, "nego After negotiate:" + cleaned + " bfcp_state=" + bfcp_state);
        return cleaned;
    }
    /**
     * Handles each created offer: mutates it, stores it as localSdp and applies it as the local
     * description. When state is CONNECTING, the offer after ICE completion, it is also sent to
     * the SIP peer: as a negotiated answer for incoming calls or as a SIP offer with a BFCP
     * section for outgoing ones.
     */
    private void pcOfferCreated(String sdp) {
        Log.i(TAG, "pcOfferCreated:" + sdp);
        String mutatedOffer = mutateOfferSDP(sdp);
        Log.i(TAG, "mutateOfferSDP:"+mutatedOffer);
    	localSdp = mutatedOffer;
    	//fire setLocalDescription and fire onSetSuccess or onSetFailure
    	final Map<String, String> descriptionParms = new HashMap<String,String>();
    	descriptionParms.put("type", "offer");
    	descriptionParms.put("sdp", mutatedOffer);
        // Set before the asynchronous apply so processAnswer does not apply the same offer again.
        localsdp_set = true;
    	RTCManager.getInstance().peerConnectionSetLocalDescription(descriptionParms, pcID, new RTCManager.CallbackFunction() {

        	@Override
			public void invoke(Object[] args) {
				Log.i(TAG, "set Local Description " + (boolean) args[0]);
				if ((boolean) args[0]) {
					local_sdp_rtc = localSdp;
				}
				// The codec maps are rebuilt from localSdp even when applying it fails.
				getLocalCapabilities(localSdp);
			}
        });

    	if (state.equals(State.CONNECTING)) {
            try{
                bfcp_state = 1;			//bfcp local ready, but not sent to peer yet
                // Each new signalled SDP clears the heartbeat data, so the first answer is never
                // treated as a repeat.
                if (is_incoming) {		//answer client
                    //negotiate remote and local sdp
                    localsdp_forremote = negotiateCapabilites(remote_offer,localSdp);
                    may_reinvite_heartbeat = false;
                    reinvite_lastremotesdp=null;
                    reinvite_lastlocalsdp=null;
                    sipAidlInterface.answerCall(localsdp_forremote);
                } else {
                    // Outgoing: the SIP form is stored in localsdp_forremote without BFCP;
                    // processAnswer later adds BFCP to it or removes the second video from it.
                    localsdp_forremote = alternateLocal4SIP(localSdp);
                    Log.i(TAG, "sendOfferSDP:"+localsdp_forremote);
                    may_reinvite_heartbeat = false;
                    reinvite_lastremotesdp=null;
                    reinvite_lastlocalsdp=null;
                    sipAidlInterface.makeCall(getPeerUri(), appendInitialBFCP(localsdp_forremote));
                }
            }catch (Exception ex)
			{
				Log.e(TAG,"call failed:",ex);
				// A failure here, including a service that is not yet bound, is reported as a
				// disconnect; the peer connection itself is not closed.
				rtclistener.onCallDisconnect("call failed: IO Error sending request");
			}
    	}
	}

    /**
     * Returns the first address after "IN IP4 " that is not loopback, taking the text up to the
     * next CRLF. If loopback is the only one, it is returned; if there is none, null. A match at
     * offset 0 is not counted.
     */
    private String getDefaultRemoteIP(String sdp) {
        int idx = 0;
        String defaultIp = null;
        while(true) {
            int idx1 = sdp.indexOf("IN IP4 ", idx);
            if (idx1 <= 0) {
                break;
            }
            idx1 = idx1 + 7;
            int idx2 = sdp.indexOf("\r\n", idx1);
            if (idx2 < 0) {
                break;
            }
            defaultIp = sdp.substring(idx1, idx2);
            if(defaultIp.equals("127.0.0.1")){
                idx = idx2+2;
                continue;
            }
            break;
        }
        return defaultIp;
    }

    /**
     * Turns the peer's SIP answer into SDP WebRTC will accept. It keeps audio and up to two video
     * sections, removes the attributes WebRTC does not need, gives each section a c= line and a
     * numbered a=mid, restores suffixed audio names, limits bandwidthOut, pads missing sections
     * with inactive ones and adds host candidates if none are present. It returns null when there
     * is no audio or video.
     */
    private String modifySIPSDP4RTC(String sipsdp){
    	String[] lines = sipsdp.split("\r\n");
        List<String> mutatedSDP = new ArrayList<String>();
        String defaultIp = getDefaultRemoteIP(sipsdp);

        // Per section ports indexed 0 audio, 1 main video, 2 presentation; filled from the m-lines
        // and a=rtcp lines, and used only to build candidates.
        int[] rtcpports = {0,0,0};

        String[] vports={"0","0","0"};

        int main_bandwidth_kbps = 0;
        HashMap<String,String> g7221_payloads = new HashMap<String,String>();
        HashMap<String,String> g719_payloads = new HashMap<String,String>();
        int mlineid = -1;		//value of the injected a=mid: 0=audio, 1..n=video
        int mline_index = 0;	//1=audio, 2=main video, 3=presentation
        boolean need_mid_line = false;
        boolean found_audio = false;
        // When false, lines are skipped until the next m-line.
        boolean should_contains_line = true;
        int mrepeat = 0;		//number of video mlines

        for(int i=0;i<lines.length;i++)
        {
            if(lines[i].startsWith("m=audio")){
                mline_index = 1;
                should_contains_line = true;
                need_mid_line = true;
                found_audio = true;
                mlineid = 0;
            }else if(lines[i].startsWith("m=video")){
                mrepeat++;
                mline_index = mrepeat + 1;
                // The second video is dropped when BFCP is unused (3), every third or later video
                // is dropped, and any other m-line type is dropped.
                if(mrepeat==2){
                    if(bfcp_state==3)
                        should_contains_line=false;
                    else
                        should_contains_line = true;
                }else{
                    should_contains_line = true;
                }
                if(mrepeat>2)
                    should_contains_line=false;
                need_mid_line = true;
                mlineid = mrepeat;
            }else if(lines[i].startsWith("m=")) {
                should_contains_line = false;
            }

            if(should_contains_line==false)
                continue;

            // The peer's a=mid is replaced by the injected numbering: audio 0 and video by count.
            // Fingerprint and rtcp-mux lines are removed too.
            if( lines[i].startsWith("a=extmap:") || lines[i].startsWith("a=ice-") ||
                    lines[i].startsWith("a=mid:") ||
                    lines[i].startsWith("a=fingerprint") ||
                    lines[i].startsWith("a=rtcp-mux") || lines[i].startsWith("a=ssrc-group:") ||
                    lines[i].startsWith("a=ssrc:") || (lines[i].startsWith("a=rtcp-fb:") && !this.enable_rtx) ||
                    (disable_encryption && lines[i].startsWith("a=crypto:")))
                continue;

            // Removing /TLS turns UDP/TLS/RTP/SAVPF into UDP/RTP/SAVPF. The port is recorded only
            // when the m-line has more than two fields.
            if(lines[i].startsWith("m=")){
                mutatedSDP.add(lines[i].replace("/TLS",""));
                if(mline_index>=1 && mline_index<=3) {
                    String[] st = lines[i].split("\\s+");
                    if(st.length>2)
                        vports[mline_index-1]=st[1];
                }
                continue;
            }

            // Before any m-line need_mid_line is false, so the session c= line is copied as is. In
            // a section the mid goes right after its c= line.
            if(lines[i].startsWith("c=IN IP4 ")){
                mutatedSDP.add(lines[i]);
                if(need_mid_line && mlineid>=0) {
                    mutatedSDP.add("a=mid:"+mlineid);
                }
                need_mid_line=false;
                continue;
            }

            // A section without its own c= line gets one with the default address, and the mid,
            // before its first attribute.
            if(need_mid_line) {
                mutatedSDP.add("c=IN IP4 " + defaultIp);
                mutatedSDP.add("a=mid:"+mlineid);
                need_mid_line=false;
            }
            if(lines[i].startsWith("a=rtcp:") && mline_index>=1 && mline_index<=3)
            {
                String[] s = lines[i].split("\\s+")[0].split(":");
                if(s.length==2) {
                    int offset = mline_index-1;
                    try {
                        rtcpports[offset] = Integer.parseInt(s[1]);
                    }catch(Exception e){
                        rtcpports[offset]=0;
                    }
                }
            }
            // Remote labels for main and presentation come from here and are used in keyframe
            // requests.
            if (lines[i].startsWith("a=label:") && (mline_index==2||mline_index==3)) {
                String[] s = lines[i].split("\\s+")[0].split(":");
                if(s.length==2) {
                    if(mline_index==2)
                        remote_main_label=s[1];
                    else
                        remote_presentation_label=s[1];
                }
            }
            //adjust bandwidth if needed
            if (lines[i].startsWith("b=AS:") || lines[i].startsWith("b=CT:")) {
                String[] s = lines[i].split("\\s+")[0].split(":");
                try {
                    // The largest b=AS or b=CT anywhere in the SDP wins: b=AS:768 and b=AS:512
                    // give 768, and bandwidthOut 1024 then drops to 768. Parse errors are logged
                    // and ignored.
                    int bitrate = Integer.parseInt(s[1]);
                    if (bitrate > main_bandwidth_kbps)
                        main_bandwidth_kbps = bitrate;
                }catch(Exception e) {
                    Log.w(TAG, "nego exception:"+e.getMessage());
                }
            }

            // G7221 and G719 rtpmaps are held and written only before their bitrate or CBR fmtp.
            // An rtpmap with no such fmtp does not appear in the output.
            if (lines[i].startsWith("a=rtpmap:") && lines[i].contains("G7221")) {
                String[] s = lines[i].split("\\s+")[0].split(":");
                Log.w(TAG, "G7221(G719):"+s.length+" "+s[1]+" lines[i]="+lines[i]);
                if(s.length==2) {
                    g7221_payloads.put(s[1], lines[i]);
                    continue;
                }
            } else if (lines[i].startsWith("a=rtpmap:") && lines[i].contains("G719")) {
                String[] s = lines[i].split("\\s+")[0].split(":");
                Log.w(TAG, "G719:"+s.length+" "+s[1]+" lines[i]="+lines[i]);
                if(s.length==2) {
                    g719_payloads.put(s[1], lines[i]);
                    continue;
                }
            }
            // Suffix from the bitrate: rtpmap "a=rtpmap:115 G7221/32000" with "a=fmtp:115
            // bitrate=24000" is written as "a=rtpmap:115 G7221c/32000" followed by the fmtp line.
            if (lines[i].startsWith("a=fmtp:") && (lines[i].contains("bitrate=") || lines[i].contains("CBR="))) {
                String[] st = lines[i].split("\\s+");
                String[]s = st[0].split(":");
                Log.w(TAG, "(may) G719:"+s.length+" "+s[1]+" line="+lines[i]);
                if(s.length==2 && g7221_payloads.containsKey(s[1])) {
                    String codecName = (String) g7221_payloads.get(s[1]);
                    String target = "G7221";
                    if (lines[i].contains("bitrate=32000")){
                        target = "G7221b";
                    }
                    if (lines[i].contains("bitrate=24000")){
                        target = "G7221c";
                    }
                    mutatedSDP.add(codecName.replace("G7221",target));
                    mutatedSDP.add(lines[i]);
                    continue;
                }
                if(s.length==2 && g719_payloads.containsKey(s[1])) {
                    String codecName = (String) g719_payloads.get(s[1]);
                    String target="G719";
                    if (lines[i].contains("=48000")){
                        target = "G719b";
                    }
                    if (lines[i].contains("=32000")){
                        target = "G719c";
                    }
                    mutatedSDP.add(codecName.replace("G719",target));
                    mutatedSDP.add(lines[i]);
                    continue;
                }
            }

            mutatedSDP.add(lines[i]);
        }

        // The remote bandwidth can only lower the send budget, never raise it.
        if(main_bandwidth_kbps!=0 && main_bandwidth_kbps < bandwidthOut) {
            bandwidthOut = main_bandwidth_kbps;
        }

        // processAnswer reports a null result as an illegal remote SDP.
        if(!found_audio && mrepeat==0)
        {
            return null;
        }
        Log.w(TAG, "Adjust mline findAudio = "+found_audio+" videos="+mrepeat+ " rtcp_ports"+rtcpports[0]+" label="+remote_main_label+" plabel="+remote_presentation_label);

        // Padding so the answer has an audio and two video sections. No video adds two inactive
        // H264 sections with mids 1 and 2; one video, or BFCP unused, adds an inactive
        // presentation with mid 2. These port-10000 sections get no candidates because vports
        // stays "0" for them.
        if(mrepeat==0) {
            int mid=1;
            for(int i=0;i<2;i++){
                mutatedSDP.add("m=video 10000 RTP/AVPF 100");
                mutatedSDP.add("c=IN IP4 " + defaultIp);

                mutatedSDP.add("a=inactive");
                mutatedSDP.add("a=rtpmap:100 H264/90000");
                mutatedSDP.add("a=mid:"+mid);
                mutatedSDP.add("a=fmtp:100 profile-level-id=42c014;max-br=3732;max-mbps=245760;max-fs=8192;max-smbps=245760;max-fps=3000;packetization-mode=1;level-asymmetry-allowed=1");
                mid++;
            }
        } else if (mrepeat<2 || bfcp_state==3) {
            // add an inactive presentation mline
            mutatedSDP.add("m=video 10000 RTP/AVPF 100");
            mutatedSDP.add("c=IN IP4 " + defaultIp);

            mutatedSDP.add("a=inactive");
            mutatedSDP.add("a=mid:2");
            mutatedSDP.add("a=rtpmap:100 H264/90000");
            mutatedSDP.add("a=fmtp:100 profile-level-id=42c014;max-br=3732;max-mbps=245760;max-fs=8192;max-smbps=245760;max-fps=3000;packetization-mode=1;level-asymmetry-allowed=1");
        }
        // With video but no audio, an inactive audio section with mid 0 is put before the first
        // video. This result is returned as is when the peer already gave candidates; otherwise
        // host candidates are added below.
        if(found_audio==false){
            // The inactive audio placeholder goes just before the first m=video so audio stays
            // first with mid 0.
            sipsdp = join(mutatedSDP.toArray(), "\r\n")+"\r\n";
            int idx = sipsdp.indexOf("m=video ");
            if(idx>=0) {
                String audiomline = "m=audio 0 RTP/AVPF 0 8\r\n";
                audiomline += "c=IN IP4 " + defaultIp + "\r\n";
                audiomline += "a=inactive\r\na=mid:0\r\n";
                audiomline += "a=rtpmap:0 PCMU/8000\r\n";
                audiomline += "a=rtpmap:8 PCMA/8000\r\n";
                sipsdp = sipsdp.substring(0, idx) + audiomline + sipsdp.substring(idx);
                if(sipsdp.contains("a=candidate:")) {
                    return sipsdp;
                }
                mutatedSDP.clear();
                for (String l : sipsdp.split("\r\n")) {
                    mutatedSDP.add(l);
                }
            } else {
                return null;
            }
        }

        String mutated = join(mutatedSDP.toArray(), "\r\n")+"\r\n";
        if(mutated.contains("a=candidate:")) {
            return mutated;
        }

        // advertise host candidates built from the mline ports for peers that send none
        String[] mutatedVec = mutated.split("\r\n");
        mutatedSDP.clear();
        // mline_count is 1 for audio and video count plus 1 for videos, matching the port arrays.
        int mline_count=0;
        int video_count=0;
        for(int i=0;i<mutatedVec.length;i++)
        {
            if(mutatedVec[i].startsWith("m=audio")) mline_count=1;
            if(mutatedVec[i].startsWith("m=video")) {
                video_count++;
                mline_count = video_count + 1;
            }
            mutatedSDP.add(mutatedVec[i]);
            // Candidates are added after each a=mid of a section with a nonzero port: component 1
            // on the m-line port and component 2 on the a=rtcp port. Without a=rtcp the port plus
            // one is used, so 20000 gives 20001. The foundation is the section number.
            if(mutatedVec[i].startsWith("a=mid:") && mline_count>=1 && mline_count<=3 && !vports[mline_count-1].equals("0"))
            {
                String candidate = "a=candidate:"+mline_count+" 1 UDP 678678 "+defaultIp+" "+vports[mline_count-1]+" typ host generation 9876";
                mutatedSDP.add(candidate);
                int rtcp_port = rtcpports[mline_count-1];
                if(rtcp_port==0) {
                    try {
                        rtcp_port = 1 + Integer.parseInt(vports[mline_count - 1]);
                    }catch (Exception e){
                    }
                }
                candidate = "a=candidate:"+mline_count+" 2 UDP 678678 "+defaultIp+" "+rtcp_port+" typ host generation 9876";
                mutatedSDP.add(candidate);
            }
        }
        mutated = join(mutatedSDP.toArray(), "\r\n")+"\r\n";
        return mutated;
    }

    /**
     * Returns the URI unchanged when it has '@' after its first character or when registered is
     * false; otherwise it appends the configured SIP server if one is set.
     */
    private String getPeerUri() {
        if (remote_sipurl.indexOf('@')>0 || !registered) {
            return remote_sipurl;

        }
        if (prefs.getSipServer()!= null) {
            return remote_sipurl + "@" + prefs.getSipServer();
        }
        return remote_sipurl;

    }

    /**
     * Presentation can be requested only in BFCP state 2, the same test startPresentation applies.
     */
    public boolean isPrensetationEnabled() {
    	return this.bfcp_state==2;
    }

    /**
     * Used by processAnswer on the answer to our own offer, where a presentation section is
     * assumed.
     */
    private String checkAndInitialBFCPConnection(String remote_sdp){
        return checkAndInitialBFCPConnection(remote_sdp, true);
    }
    /**
     * Reads the BFCP section of a remote SDP, chooses the BFCP role and returns the local BFCP
     * section, or null when BFCP is not used. It sets bfcp_state: 2 ready, 4 server waiting for
     * the peer, 1 section returned without a connection, 3 for every failed path. The local side
     * uses bfcp_ip and bfcp_port, and the remote side the port and c= address after the m-line.
     */
    private String checkAndInitialBFCPConnection(String remote_sdp, boolean has_presentation){
        String bfcp_body = null;
        bfcp_state = 3;
        String default_ip = getDefaultRemoteIP(remote_sdp);
	bfcp_server_mode= false;
    	if (remote_sdp == null || remote_sdp.indexOf(" UDP/BFCP ")<0) {
    		Log.w(TAG,"No UDP BFCP, bfcp disabled!");
    		return bfcp_body;
    	}
		String[] lines = remote_sdp.split("\r\n");
		int idx = 0;
		int port=0;
		int type=3;
		String mstrm_entry = " m-stream";
		boolean found=false;
		String floor_ctrl=null;
		int floorid=-1;
		int confid=-1;
		int userid=-1;
		try{
			String cname;
			while (idx<lines.length) {
				if (lines[idx].startsWith("m=application")) {
					// The port is the text between "m=application " and " UDP/BFCP "; port 0 means
					// the peer rejected BFCP, so 3 is kept.
					cname = lines[idx].substring(14);
					int cname2 = cname.indexOf(" UDP/BFCP ");
					if (cname2>0) {
						port = Integer.parseInt(cname.substring(0, cname2));
						if (port==0) {
							Log.w(TAG, "BFCP port is zero, BFCP will be disabled!");
                                                        return bfcp_body;
						}
						Log.i(TAG,"foundbfcp, bfcp port=" + port);
                        found = true;
					}
				}
				// Lines before the BFCP m-line are skipped; from there on every later line is
				// scanned. A parse exception stops the scan, keeping what was read.
				if (!found) {
					idx++;
					continue;
				}
				if (lines[idx].startsWith("c=IN IP4 ")) {
					default_ip = lines[idx].substring(9);
				}
				// A peer offering only client, or an empty value, makes this side the floor
				// control server.
				if (lines[idx].startsWith("a=floorctrl:")) {
					floor_ctrl = lines[idx].substring(12);
					if (floor_ctrl.equals("c-only") || floor_ctrl.equals("")) {
						Log.w(TAG, "floorctl=" + floor_ctrl + "try to use BFCP s-only!");
						bfcp_server_mode = true;
					}
				}
				// "a=floorid:1 mstrm:3" gives floorid 1, stream type 3 and the mstrm spelling,
				// which is copied into our floorid line; without it the m-stream spelling is used.
				if (lines[idx].startsWith("a=floorid:")) {
					Log.i(TAG, "foundbfcp,floorid=" + lines[idx]);
					cname = lines[idx].substring(10);
					int cname2 = cname.indexOf(' ');
					if(cname2>0){
						cname=cname.substring(0,cname2);
					}
					floorid = Integer.parseInt(cname);
					cname2 = lines[idx].indexOf("mstrm:");
					if (cname2>0) {
						mstrm_entry = " mstrm";
						cname = lines[idx].substring(cname2+6);
						try{
							type = Integer.parseInt(cname);
						}catch(Exception e) { }
					} else {
						cname2 = lines[idx].indexOf("m-stream:");
						if (cname2>0) {
							cname = lines[idx].substring(cname2+9);
							try{
								type = Integer.parseInt(cname);
							}catch(Exception e) { }
						}
					}

				}
				if (lines[idx].startsWith("a=confid:")) {
					Log.i(TAG, "foundbfcp,confid=" + lines[idx]);
					cname = lines[idx].substring(9);
					int cname2 = cname.indexOf(' ');
					if(cname2>0){
						cname=cname.substring(0,cname2);
					}
					confid = Integer.parseInt(cname);
				}
				if (lines[idx].startsWith("a=userid:")) {
					cname = lines[idx].substring(9);
					Log.i(TAG, "foundbfcp,userid=" + cname);
					int cname2 = cname.indexOf(' ');
					if(cname2>0){
						cname=cname.substring(0,cname2);
					}
					userid = Integer.parseInt(cname);
				}
				idx++;
			}
        }catch (Exception ex)
        {
       		ex.printStackTrace();
        }
		if (!found) {
			Log.w(TAG,"no supported BFCP found!");
            return null;
		}

		// Server role for a client-only peer: missing ids become 1, and on success the answer
		// offers s-only with setup passive and state 2.
		if (bfcp_server_mode) {
			Log.w(TAG,"alder bfcp use server mode!");
			if(floorid<0) floorid=1;
			if(userid<0) userid=1;
			if(confid<0) confid=1;
			bfcp_conn = new BFCPConnection(userid, confid, floorid, 3, true, this, this);
			boolean succ = bfcp_conn.createBFCPConnection(bfcp_ip, bfcp_port, default_ip, port, BFCP_OVER_UDP);
			if (succ) {
				bfcp_state = 2;
				floor_status = 1;
				presentiontion_force_state = false;
				bfcp_body = "m=application " + bfcp_port+" UDP/BFCP *\r\n";
				bfcp_body += "c=IN IP4 "+bfcp_ip+"\r\n";
				bfcp_body += "a=sendrecv\r\n";
				bfcp_body += "a=floorctrl:s-only\r\n";
				bfcp_body += "a=floorid:"+floorid+mstrm_entry+":3\r\n";
				bfcp_body += "a=setup:passive\r\n";
				bfcp_body += "a=confid:"+confid+"\r\n";
                bfcp_body += "a=userid:"+userid+"\r\n";
				latest_bfcp_line = bfcp_body;
				return bfcp_body;
			} else{
				Log.e(TAG,"failed to create bfcp connection in server mode!");
				bfcp_conn.Release();
				bfcp_conn=null;
				return null;
			}
		}

		// Incoming call with an s-only peer and no presentation: a client section is returned with
		// no connection opened, and state is 1.
		if ("s-only".equals(floor_ctrl) && is_incoming && has_presentation==false) {
			bfcp_state = 1;
			bfcp_body ="m=application " + bfcp_port+" UDP/BFCP *\r\n";
			bfcp_body +="c=IN IP4 "+bfcp_ip+"\r\n";
			bfcp_body +="a=sendrecv\r\n";
			bfcp_body +="a=setup:active\r\n";
			bfcp_body +="a=connection:new\r\n";
			bfcp_body +="a=floorctrl:c-only\r\n";
			return bfcp_body;
		}

		// Incoming call with a c-s peer: with a presentation section this side opens a server
		// connection in candidate state 4 and stamps latest_bfcp_time. On failure it falls through
		// to the checks below.
		if ("c-s".equals(floor_ctrl) && is_incoming) {
			bfcp_state = 1;
			if(floorid<0)
                floorid=1;
			if(userid<0)
                userid=1;
			if(confid<0)
                confid=1;

			if(has_presentation) {
				bfcp_conn = new BFCPConnection(userid, confid, floorid, 3, true, this, this);
				boolean succ = bfcp_conn.createBFCPConnection(bfcp_ip, bfcp_port, default_ip, port, BFCP_OVER_UDP);
				if (succ) {
					bfcp_state = 4;
			        latest_bfcp_time = System.currentTimeMillis();
					bfcp_body = "m=application " + bfcp_port + " UDP/BFCP *\r\n";
					bfcp_body += "c=IN IP4 " + bfcp_ip + "\r\n";
					bfcp_body += "a=sendrecv\r\n";
					bfcp_body += "a=floorctrl:s-only\r\n";
					bfcp_body += "a=floorid:"+floorid+mstrm_entry+":3\r\n";
					bfcp_body += "a=setup:passive\r\n";
					bfcp_body += "a=confid:"+confid+"\r\n";
                    bfcp_body += "a=userid:"+userid+"\r\n";
					latest_bfcp_line = bfcp_body;
					presentiontion_force_state = false;
					floor_status = 1;
					bfcp_server_mode = true;
					return bfcp_body;
				} else {
					Log.e(TAG, "failed to create bfcp connection in server mode!");
					bfcp_conn.Release();
					bfcp_conn = null;
				}
			}
		}
		// A peer with c-s or s-only that gave none of the three ids gets a client section with no
		// connection, and state is 1.
		if(floor_ctrl!=null && (floor_ctrl.contains("c-s") || floor_ctrl.contains("s-only")) && userid<0 && confid<0 && floorid<0){
			bfcp_state = 1;
			bfcp_body ="m=application " + bfcp_port+" UDP/BFCP *\r\n";
			bfcp_body +="c=IN IP4 "+bfcp_ip+"\r\n";
			bfcp_body +="a=sendrecv\r\n";
			bfcp_body +="a=setup:active\r\n";
			bfcp_body +="a=connection:new\r\n";
			bfcp_body +="a=floorctrl:c-only\r\n";
			return bfcp_body;
		}
        boolean flag_force_userid=false;
        // Client role: a missing userid becomes 2 and a missing confid becomes 1, and both are
        // advertised in the section; a missing floorid gives up with state 3.
        if (userid<0) {
            Log.w(TAG,"no BFCP attribute userid found, force to 0, will be replaced by helloack!");
            flag_force_userid = true;
			userid=2;
        }
        boolean flag_force_confid=false;
        if (confid<0) {
            Log.w(TAG,"no BFCP attribute confid found,force to 0, will be replaced by helloack!");
            flag_force_confid=true;
            confid=1;
        }
        if(floorid<0){
            Log.w(TAG,"no BFCP attribute floorid found!");
            return null;
        }
        // The client connection uses the stream type parsed from the floorid line, 3 unless the
        // peer gave one.
        bfcp_conn = new BFCPConnection(userid, confid, floorid,type,false, this, this);
        boolean succ = bfcp_conn.createBFCPConnection(bfcp_ip,bfcp_port,default_ip,port, BFCP_OVER_UDP);
        if (succ) {
            Log.w(TAG,"alder bfcp use client mode,floorid="+floorid+" confid="+confid+" userid="+userid);
            bfcp_server_mode=false;
            bfcp_state = 2;
            floor_status = 1;
            presentiontion_force_state = false;
			bfcp_body = "m=application " +bfcp_port+" UDP/BFCP *\r\n";
			bfcp_body += "c=IN IP4 "+bfcp_ip+"\r\n";
			bfcp_body += "a=sendrecv\r\n";
			bfcp_body += "a=setup:active\r\n";
			bfcp_body += "a=connection:new\r\n";
			bfcp_body += "a=floorctrl:c-only\r\n";
			bfcp_body += "a=floorid:"+floorid+mstrm_entry+":3\r\n";
            //let the peer know the forced confid/userid
            if(flag_force_confid) {
                bfcp_body += "a=confid:" + confid + "\r\n";
            }
            if(flag_force_userid) {
                bfcp_body += "a=userid:" + userid + "\r\n";
            }
            latest_bfcp_line = bfcp_body;
			return bfcp_body;
        } else {
            Log.e(TAG,"failed to create bfcp connection in client mode!");
			bfcp_conn.Release();
			bfcp_conn = null;
            return null;
        }
	}

    /**
     * Connecting a UDP socket sends no packet but makes the system choose the local interface for
     * that destination, whose address is returned; loopback is returned on failure.
     */
    public String getLocalIp() {
        try {
            DatagramSocket sock = new DatagramSocket();
            sock.connect(InetAddress.getByName("192.168.1.1"), 80);
            String localAddr = sock.getLocalAddress().getHostAddress();
            sock.close();
            return localAddr;
        } catch (IOException e) {
            Log.w(TAG, "getLocalIp(): " + e);
        }
        return "127.0.0.1";
    }

    /**
     * The first outgoing offer always proposes c-s floor control with floorid 1 on bfcp_port, and
     * the result is stored so getLocalSDP returns it.
     */
    private String appendInitialBFCP(String localsdp) {
            String bfcp_body = "m=application " + bfcp_port + " UDP/BFCP *\r\n";
        bfcp_body += "c=IN IP4 " + bfcp_ip + "\r\n";
        bfcp_body += "a=sendrecv\r\n";
        bfcp_body += "a=setup:active\r\n";
        bfcp_body += "a=connection:new\r\n";
        bfcp_body += "a=floorctrl:c-s\r\n";
        bfcp_body += "a=floorid:1\r\n";
        localsdp = localsdp + bfcp_body;
        bfcp_localsdp = localsdp;
        return localsdp;
    }

    //// BfcpClient callback
    public void localFloorReleased(){
        // Peer ended its presentation: the listener is told, and this side returns to idle only if
        // it was receiving.
        Log.i(TAG, "onbfcp alder local floor released, stop receiving presentation!");

        rtclistener.onPresentation(false, "remote");
        if(this.floor_status==3) {
            changePresentationStatus(1, false);
        }
    }

    /**
     * The hello ack completes a server connection that was in candidate state 4.
     */
    public void BFCPHelloAck() {
        if(bfcp_state==4){
            Log.i(TAG, "onbfcp alder change bfcp state from candidate(4) to ready! presentation can be sent!");
            bfcp_state = 2; 	// connected, ready to send
        }
    }

    /**
     * The peer asked for the floor: candidate 4 becomes ready and this side switches to receive
     * mode unless it already receives. should_grant is not used.
     */
    public void localFloorRequested(boolean should_grant){
        Log.i(TAG, "onbfcp alder local floor requested, start receiving prensentation!");

        if (bfcp_state==4) {
            Log.i(TAG, "onbfcp alder change bfcp state from candidate(4) to ready! ");
            bfcp_state = 2; 	// connected, ready to send
        }
        if(this.floor_status!=3) {
            changePresentationStatus(3, false);		// receive mode
        }
        rtclistener.onPresentation(true, "remote");
    }

    /**
     * Same as a request except changePresentationStatus is always called; it returns early when
     * already receiving.
     */
    public void localFloorTaken(){
        Log.i(TAG, "onbfcp alder local floor taken, start receiving presentation!");

        if (bfcp_state==4) {
            Log.i(TAG, "onbfcp alder change bfcp state from candidate(4) to ready! ");
            bfcp_state = 2; 	// connected, ready to send
        }

        rtclistener.onPresentation(true,"remote");
        changePresentationStatus(3,false);		// receive mode
    }

    /**
     * Our floor request was granted, so the presentation section turns sendonly and the bandwidth
     * is split in favour of presentation.
     */
    public void remoteFloorTaken(){
        Log.i(TAG, "onbfcp alder remote floor taken, presentation can be sent!");
        rtclistener.onPresentationShareState(true, "");
        changePresentationStatus(2,false);		// sending mode
    }
    /**
     * Sending stops only if this side was sending; the share state is always reported, with a
     * reason that depends on whether the peer disconnected.
     */
    public void remoteFloorReleased(boolean user_isdisconnectpeer){
        Log.i(TAG, "onbfcp alder remote floor released!");

        if(this.floor_status==2) {
            Log.i(TAG, "onbfcp alder remote floor released,stop send presentation...");
            rtclistener.onPresentation(false, "remote");
            changePresentationStatus(1, false);
        }

        String s = user_isdisconnectpeer ? "disconnect by peer" :"stop successfully!";
        rtclistener.onPresentationShareState(false, s);
    }

    /**
     * A refused request takes this side back to idle if it had already switched to sending.
     */
    public void remoteRefuseFloorRequest(){
        Log.i(TAG, "onbfcp alder floor request was refused, current floor_status=" + this.floor_status);

        if(this.floor_status==2) {
            changePresentationStatus(1, false);
        }
        rtclistener.onPresentationShareState(false, "refused by peer!");
    }


    ///Server BfcpConnection callback
    public void localFloorReleasedServer(){
        // Server-role versions of the client callbacks above, with the same effects on
        // floor_status and the listener.
        Log.i(TAG, "onbfcp alder(server) local floor released, stop receiving presentation!");

        rtclistener.onPresentation(false, "remote");
        if(this.floor_status==3) {
            changePresentationStatus(1, false);
        }
    }

    /**
     * As server, every peer request is granted at once and this side switches to receive mode.
     */
    public void localFloorRequestedServer(boolean should_grant){
        Log.i(TAG, "onbfcp alder(server) local floor requested, grant it!");
        if (bfcp_state==4) {
            Log.i(TAG, "onbfcp alder(server) change bfcp state from candidate(4) to ready! ");
            bfcp_state = 2; 	// connected, ready to send
        }
        if(this.bfcp_conn!=null)
            this.bfcp_conn.grantFloor();		// grant immediately
        if(this.floor_status!=3) {
            rtclistener.onPresentation(true, "remote");
            changePresentationStatus(3, false);		// receive mode
        }
    }

    public void localFloorTakenServer(){
        Log.i(TAG, "onbfcp alder(server) local floor taken, start receiving presentation!");
        if (bfcp_state==4) {
            Log.i(TAG, "onbfcp alder(server) change bfcp state from candidate(4) to ready! ");
            bfcp_state = 2; 	// connected, ready to send
        }
        rtclistener.onPresentation(true, "remote");
        changePresentationStatus(3,false);		// receive mode
    }

    public void remoteFloorTakenServer(){
        Log.i(TAG, "onbfcp alder(alder) remote floor taken, presentation can be sent!");
        rtclistener.onPresentationShareState(true, "");
        changePresentationStatus(2, false);		// sending mode
    }

    public void remoteFloorReleasedServer(boolean user_isdisconnectpeer) {
        Log.i(TAG, "onbfcp alder remote floor released,stop send presentation...");

        if(this.floor_status==2) {
            changePresentationStatus(1, false);
            rtclistener.onPresentation(false, "remote");
        }

        String s = user_isdisconnectpeer ? "disconnect by peer" :"stop successfully!";
        rtclistener.onPresentationShareState(false, s);
    }

    public void remoteRefuseFloorRequestServer(){
        Log.i(TAG, "onbfcp alder floor request was refused, current floor_status=" + this.floor_status);

        if(this.floor_status==2) {
            changePresentationStatus(1, false);
        }

        rtclistener.onPresentationShareState(false, "refused by peer!");
    }

    /**
     * Peer connection events. ICE completion triggers the offer that is signalled, remote tracks
     * are classified, and keyframe requests are sent over SIP.
     */
    PCListener pcListener = new PCListenerImpl() {

		// COMPLETE must come after connect set ACTIVE; switching to CONNECTING makes
		// pcOfferCreated send the new offer over SIP.
		@Override
		public void onICEGatheringState(String newState) {
	        Log.d(TAG, "onICEGatheringState: " + newState);
	        if (newState.equals("COMPLETE")) {
    			state = State.CONNECTING;
    			pcCreateOffer();
	        }
		}

		// FAILED reports a media disconnect only once the call is CONNECTED; every new state is
		// stored in iceConnectionState.
		@Override
		public void onIceGatheringChange(String newState) {
            Log.d(TAG, "onIceGatheringChange: " + newState);
            if (newState.equals("FAILED")) {
            	if (state.equals(State.CONNECTED)) {
            		rtclistener.onMediaDisconnect();
            	}
            }
            iceConnectionState = newState;
		}

    	// The first remote video track is the main video and any later video track is reported as
    	// presentation; remoteMainVideo is cleared on disconnect.
    	@Override
		public void onAddRemoteTrack(String trackid, String tracktype) {
    		if (tracktype.equals("video")) {
    			if (remoteMainVideo == null) {
    				remoteMainVideo = trackid;
    			} else {
    				tracktype = "presentation";
    			}
    		}
            Log.d(TAG, "Onremote streamid="+trackid + " type="+tracktype);
            rtclistener.onRemoteStream(null,trackid,tracktype);
	        if (tracktype.equals("audio")) {
	        	audioStream = trackid;
	        }
		}

        // Sends an XML picture_fast_update request over SIP with the remote main label as
        // stream_id. While receiving presentation, floor_status 3, a second request is sent with
        // the presentation label, so the defaults send 1 then 3.
        @Override
		public void onKeyFrameRequsting(String trackid) {
            Log.i(TAG, "need to send keyframe request");

        	String remote_label = remote_main_label;
        	for (int i=0;i<2;i++) {
	        	String message ="<?xml version = \"1.0\" encoding=\"utf-8\" ?>";
	        	message +="<media_control><vc_primitive><to_encoder><picture_fast_update></picture_fast_update></to_encoder><stream_id>";
	        	message +=remote_label;
	        	message +="</stream_id></vc_primitive></media_control>";
		 	   	try {
                sipAidlInterface.sendFurRequest(message);
				} catch (Exception e) {
					Log.w(TAG,"got exception when send keyframe fur request"+e.getMessage());
				}

                if(floor_status==3) {
                    remote_label = remote_presentation_label;    //send it again
                }else
                    break;
            }
        }

        @Override
        public void onAddStream(String streamid, String type) {
        }

        @Override
        public void onRemoveStream(String streamid, String type) {
        }
    };

    /**
     * Applies an answer from the SIP peer. The first non-ACK answer while BFCP is in state 1 only
     * decides BFCP and sends a re-INVITE; a later answer is the one applied. Otherwise the SIP SDP
     * is converted, a repeat of the last applied pair is ignored, and the descriptions are
     * applied. On success the call is CONNECTED and the presentation direction is applied again
     * 500 ms later.
     */
    private void processAnswer(String sipsdp,boolean isAck){
        Log.i(TAG, " bfcp_state=" + bfcp_state + " isack=" + isAck + " Got RemoteSdp:" + sipsdp);
        // State 1 means our offer with BFCP has not been answered yet; the role check below sets
        // the state from the peer's answer.
        if (!isAck && bfcp_state==1) {
            String bfcp_started = checkAndInitialBFCPConnection(sipsdp);
            try {
                // A state of 1 here means no usable connection was opened, so BFCP is set to
                // unused and the re-INVITE carries no second video.
                if (bfcp_state == 1) {		//ready to send re-invite BFCP client request to server
                    String sdp_for_transport;
                    bfcp_state = 3;
                    localsdp_forremote = removeSecondVideo4SIP(localsdp_forremote);
                    sdp_for_transport = localsdp_forremote;
                    sipAidlInterface.sendReinvite(sdp_for_transport);
                    return;
                } else if (bfcp_state == 2) {     //Established already
                    // With a ready connection, the re-INVITE carries the SIP offer plus the new
                    // BFCP section, which also becomes bfcp_localsdp.
                    String bfcp_dirty = localsdp_forremote;
                    bfcp_dirty += bfcp_started;
                    bfcp_localsdp = bfcp_dirty;
                    sipAidlInterface.sendReinvite(bfcp_dirty);
                    return;
                } else if (bfcp_state == 3) {
                    // BFCP unused: the second video is removed from the SIP offer before
                    // re-inviting. State 4 falls through and this answer is applied directly.
                    bfcp_state = 3;
                    localsdp_forremote = removeSecondVideo4SIP(localsdp_forremote);
                    String sip_sdp = localsdp_forremote;
                    sipAidlInterface.sendReinvite(sip_sdp);
                    return;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Something is wrong with %s!" + ex);
            }
        }
	    // The lock keeps two answers from rewriting remoteSdp and the description pair at the same
	    // time.
	    synchronized(setSdpLock) {
    	    remoteSdp = modifySIPSDP4RTC(sipsdp);
            if (remoteSdp == null) {
                rtclistener.onError(ErrorCode.siperror, "Illegal remote sdp!");
                return;
            }
            Log.i(TAG, "remote mutated sdp (4RTC):" + remoteSdp);
            // A re-INVITE whose converted remote SDP, without its o= line, and current local SDP
            // both equal the last applied pair is ignored.
            if(may_reinvite_heartbeat && reinvite_lastremotesdp!=null && reinvite_lastremotesdp.equalsIgnoreCase(filterOLine(remoteSdp))
                    && reinvite_lastlocalsdp!=null && reinvite_lastlocalsdp.equalsIgnoreCase(localSdp)){
                Log.w(TAG,"reinvite heartbeat, ignore it...");
                return;
            }
            final Map<String, String> descriptionParms = new HashMap<String, String>();
            // After an earlier answer cleared localsdp_set, the offer is applied again first so
            // the remote answer pairs with a local offer.
            if (localsdp_set==false) {
                descriptionParms.put("type", "offer");
                descriptionParms.put("sdp", localSdp);
                Log.i(TAG, "setlocal first :" + localSdp);
                RTCManager.getInstance().peerConnectionSetLocalDescription(descriptionParms, pcID, new RTCManager.CallbackFunction() {
                    @Override
                    public void invoke(Object[] args) {
                        Log.i(TAG, "set Local Description " + (boolean) args[0]);
                        if ((boolean) args[0]) {
                            local_sdp_rtc = localSdp;
                            Map<String, String> descriptionParms2 = new HashMap<>();
                            descriptionParms2.put("type", "answer");
                            descriptionParms2.put("sdp", remoteSdp);
                            remote_sdp_rtc = remoteSdp;
                            RTCManager.getInstance().peerConnectionSetRemoteDescription(descriptionParms2, pcID,
                                    new RTCManager.CallbackFunction() {
                                        @Override
                                        public void invoke(Object[] argsR) {
                                            Log.i(TAG, "set remote Description " + (boolean) argsR[0]);

                                            if ((boolean) argsR[0]) {
												state = State.CONNECTED;
												// Storing the pair here turns on heartbeat detection
												// for later re-INVITEs in both processAnswer and
												// onReInvite.
												may_reinvite_heartbeat = true;
												reinvite_lastlocalsdp=localSdp;
												reinvite_lastremotesdp= filterOLine(remoteSdp);
												rtclistener.onCallConnected();
												// The delayed forced refresh applies the current
												// floor direction to the fresh descriptions; the
												// force flag gets past the unchanged-status check.
												mHandler.postDelayed(new Runnable() {
													@Override
													public void run() {
														changePresentationStatus(floor_status,true);
													}
												},500);
                                            } else {
                                                Log.i(TAG, "set remote Description Failure:" + argsR[1].toString());
                                            }
                                        }
                                    });
                        }
                    }
                });
            } else {
                // The offer was already applied by pcOfferCreated, so only the answer is set here.
                descriptionParms.clear();
                descriptionParms.put("type", "answer");
                descriptionParms.put("sdp", remoteSdp);
                remote_sdp_rtc = remoteSdp;
                RTCManager.getInstance().peerConnectionSetRemoteDescription(descriptionParms, pcID, new RTCManager.CallbackFunction() {
                    @Override
                    public void invoke(Object[] argsR) {
                        Log.i(TAG, "set remote Description " + (boolean) argsR[0]);

                        if ((boolean) argsR[0]) {
							state = State.CONNECTED;
							may_reinvite_heartbeat = true;
							reinvite_lastlocalsdp=localSdp;
							reinvite_lastremotesdp= filterOLine(remoteSdp);
							rtclistener.onCallConnected();
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									changePresentationStatus(floor_status,true);
								}
							},500);
                        }
                    }
                });
            }
            // Cleared after each answer so the next answer applies the local offer again.
            localsdp_set=false;
        }
    }

	/**
	 * Keeps lines only until the second m=video, so that section and every section after it,
	 * including BFCP, are removed. Audio, video, video, application becomes audio, video.
	 */
	private String removeSecondVideo4SIP(String sdp){
		String[] lines = sdp.split("\r\n");
		List<String> mutatedSDP = new ArrayList<String>();
		int videocount=0;

		for(int i=0;i<lines.length;i++)
		{
			if(lines[i].startsWith("m=video")){
				videocount++;
			}
			if(videocount<2)
				mutatedSDP.add(lines[i]);
		}
		return join(mutatedSDP.toArray(),"\r\n")+"\r\n";
	}

	/**
	 * Removes the o= line, whose session version changes between otherwise equal SDPs, so repeated
	 * SDPs compare as equal.
	 */
	private String filterOLine(String remoteSDP){
		String[] lines = remoteSDP.split("\r\n");
		List<String> mutatedSDP = new ArrayList<String>();
		for(int i=0;i<lines.length;i++)
		{
			if(lines[i].startsWith("o="))
				continue;
			mutatedSDP.add(lines[i]);
		}
		return join(mutatedSDP.toArray(),"\r\n")+"\r\n";
	}

	/**
	 * Each send variant requests the floor first and starts the capture source only if the request
	 * could be sent. Switching to sendonly waits for the grant in remoteFloorTaken.
	 */
	public void sendPresentationCamera() {
		if(startPresentation()) {
			RTCManager.getInstance().startSipPresentationCapture("cameraPresentation");
		}
	}

	public void sendPresentationImage(Bitmap bitmap) {
		if(startPresentation()) {
			RTCManager.getInstance().startSipPresentationCapture("image", bitmap);
		}
	}

	public void sendPresentationSrceen() {
		if (startPresentation()) {
			RTCManager.getInstance().startSipPresentationCapture("screen");
		}
	}

	public void sendPresentationCast() {
		if (startPresentation()) {
			RTCManager.getInstance().startSipPresentationCapture("cast");
		}
	}

	public void sendPresentationHDMIIN() {

		// HDMI-in presentation is not started for these encoder settings.
		if (prefs.getVideoEncoder() == 5 ||
				prefs.getVideoEncoder() == 6 ||
				prefs.getVideoEncoder() == 7) {
			return;
		}
		if (startPresentation()) {
			RTCManager.getInstance().startSipPresentationCapture("hdmiin");
		}
	}

	/**
	 * Request for presentation.
	 * If request failed, you should not call {@link #stopPresentation()}
	 * @return false to indicate request failed.
	 */
	public boolean startPresentation(){
		if(bfcp_state==4 && System.currentTimeMillis() - latest_bfcp_time >= 6000){		//If candidate last long, we will force state to ready
			bfcp_state = 2;	// connected, ready to send
		}
		// A request needs a live connection in ready state 2; otherwise the listener gets a SIP
		// error and nothing is sent.
		if (bfcp_conn == null || bfcp_state!=2) {
			Log.w(TAG, "bfcp not initilized, bfcp_state="+bfcp_state);
			rtclistener.onError(ErrorCode.siperror, "bfcp not initilized!");
			return false;
		}
		Log.d(TAG, "bfcp requestFloor:"+bfcp_conn.requestFloor());

		return true;

	}
	/**
	 * Releases the floor and stops capture; the direction returns to inactive when the release
	 * callback arrives.
	 */
	public boolean stopPresentation() {
		if (this.bfcp_conn == null || bfcp_state!=2) {
			Log.w(TAG, "bfcp not initilized!");
			return false;
		}
		Log.d(TAG, "bfcp releaseFloor:"+bfcp_conn.releaseFloor());
		RTCManager.getInstance().stopSipPresentationCapture();
		return true;

	}

	/**
	 * Joins the elements with the separator between them and none at the end; callers add the
	 * final CRLF themselves.
	 */
	private < T >String join(T[] array, T separator) {
		StringBuilder builder = new StringBuilder();

		for(int i = 0; i < array.length; i++){
			builder.append(array[i]);
			if(i != array.length - 1)
				builder.append(separator);
		}

		return builder.toString();
	}

  }
