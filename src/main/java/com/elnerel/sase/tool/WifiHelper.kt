/*
 * Connects the device to a WPA2-Enterprise network using PEAP with MSCHAPv2, and offers checks for
 * Wi-Fi state and location access. connectWifi reads the CA certificate text, takes a domain
 * suffix from it and builds one WifiEnterpriseConfig. It then picks a path by Android version. On
 * R and above it returns an intent the caller must launch so the user can save the network; on Q
 * it adds an app suggestion; older versions write a WifiConfiguration directly. Progress goes to
 * the infof callback, and the object keeps no state between calls.
 */
package com.elnerel.sase.tool

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiEnterpriseConfig
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.elnerel.sase.data.ErrorEnum
import com.elnerel.sase.data.WifiResult
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Stateless: each method takes its Context or WifiManager as an argument, so the methods can be
 * called in any order.
 */
object WifiHelper {
    /**
     * The ErrorEnum in the result tells the caller what to do next. ErrorParam means the
     * certificate text was blank or unparseable. NeedUserSave and NeedUserConnect come with an
     * intent to start. The legacy path gives Success or ConnectFailed.
     */
    fun connectWifi(
        context: Application,
        ssid: String,
        username: String,
        password: String,
        anonymousIdentity: String,
        isHidden: Boolean,
        cert: String,
        infof: (String) -> Unit
    ): WifiResult {
        // The password is masked in this log line, but the certificate text and the other fields
        // are logged in full.
        infof("${Build.VERSION.SDK_INT} try to connect $ssid, username:$username, password:******, anonymousIdentity:$anonymousIdentity, isHidden:$isHidden, cert:$cert")
        // A missing or unreadable CA stops the call before any system service is fetched.
        val caCertificate = parseCertificate(cert, infof) ?: return WifiResult(ErrorEnum.ErrorParam)
        // Gives the fixed fallback suffix when the certificate has no DNS name.
        val domainSuffixMatch = parseSuffixDomain(caCertificate, infof)
        val mWifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiEnterpriseConfig = createWifiEnterpriseConfig(
            username,
            password,
            anonymousIdentity,
            caCertificate,
            domainSuffixMatch
        )
        // This test must come before the Q test, because R devices also pass the Q test and would
        // otherwise take the suggestion path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val intent = createWifiIntent(ssid, wifiEnterpriseConfig, isHidden)
            // Nothing is added here; the network is saved only when the caller starts the intent
            // and the user confirms.
            return WifiResult(ErrorEnum.ErrorWifiNeedUserSave, intent)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val code = addSuggestionsWifi(mWifiManager, ssid, wifiEnterpriseConfig, isHidden, infof)
            // Success only means the suggestion was accepted; the connectivity panel lets the user
            // choose the network.
            if (code == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                val intent = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                return WifiResult(ErrorEnum.ErrorWifiNeedUserConnect, intent)
            }
            return WifiResult(ErrorEnum.ErrorWifiConnectFailed)
        } else {
            val result =
                connectWifiForLegacyAndroid(
                    mWifiManager,
                    ssid,
                    wifiEnterpriseConfig,
                    isHidden,
                    infof
                )
            // True also covers the case where addNetwork failed but an existing entry for the SSID
            // was enabled.
            if (result) {
                return WifiResult(ErrorEnum.Success)
            }
            return WifiResult(ErrorEnum.ErrorWifiConnectFailed)
        }
    }

    fun disconnectWifi(context: Context, ssid: String, infof: (String) -> Unit): ErrorEnum {
        infof("try to disconnect $ssid")
        val mWifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Only this app's suggestions are listed, so filtering by ssid removes just those for
            // this network. The method still reports disconnect as unsupported.
            val networkSuggestions = mWifiManager.networkSuggestions.filter {
                it.ssid == ssid
            }
            mWifiManager.removeNetworkSuggestions(networkSuggestions)
            return ErrorEnum.ErrorWifiUnsupportedDisconnect
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Q an empty list removes every suggestion this app made, not only the ones for
            // ssid.
            mWifiManager.removeNetworkSuggestions(emptyList())
            return ErrorEnum.Success
        } else {
            // Saved configurations store the SSID in quotes, so both the raw and the quoted form
            // are compared.
            val mSsId = "\"$ssid\""
            val list = mWifiManager.configuredNetworks
            for (cfg in list) {
                if (cfg == null) {
                    continue
                }
                if (cfg.SSID == ssid || cfg.SSID == mSsId) {
                    mWifiManager.removeNetwork(cfg.networkId)
                }
            }
        }
        return ErrorEnum.Success
    }

    /**
     * Wraps a single suggestion in the network-list extra of ACTION_WIFI_ADD_NETWORKS, which makes
     * the system show a save dialog. The builder needs Q and the action needs R, and connectWifi
     * calls this only on R or later.
     */
    fun createWifiIntent(
        ssid: String,
        enterpriseConfig: WifiEnterpriseConfig,
        isHidden: Boolean
    ): Intent {
        val suggestionsList = arrayListOf<WifiNetworkSuggestion>()
        val wifiNetworkSuggestion = WifiNetworkSuggestion.Builder()
            .setSsid(ssid)
            .setWpa2EnterpriseConfig(enterpriseConfig)
            .setIsHiddenSsid(isHidden)
            .build()
        suggestionsList.add(wifiNetworkSuggestion)

        val bundle = Bundle()
        bundle.putParcelableArrayList(Settings.EXTRA_WIFI_NETWORK_LIST, suggestionsList)
        val intent = Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
        intent.putExtras(bundle)
        return intent
    }

    /**
     * Replaces any earlier suggestion for ssid with a new one. Returns the WifiManager status
     * code, where STATUS_NETWORK_SUGGESTIONS_SUCCESS means it was accepted.
     */
    fun addSuggestionsWifi(
        mWifiManager: WifiManager,
        ssid: String,
        enterpriseConfig: WifiEnterpriseConfig,
        isHidden: Boolean,
        infof: (String) -> Unit,
    ): Int {
        // Removing first lets the new config replace an older one for the same SSID. From R the
        // list can be read, so only entries that match are removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val networkSuggestions = mWifiManager.networkSuggestions.filter {
                it.ssid == ssid
            }
            mWifiManager.removeNetworkSuggestions(networkSuggestions)
        } else {
            // networkSuggestions is not readable before R, so the empty list clears all of this
            // app's suggestions.
            mWifiManager.removeNetworkSuggestions(emptyList())
        }
        val wifiNetworkSuggestion = WifiNetworkSuggestion.Builder()
            .setSsid(ssid)
            .setWpa2EnterpriseConfig(enterpriseConfig)
            .setIsHiddenSsid(isHidden)
            .build()
        val status = mWifiManager.addNetworkSuggestions(listOf(wifiNetworkSuggestion))
        infof("connectWifiForAndroidQAndAbove status:$status")
        return status
    }

    /**
     * Deletes saved entries for the SSID, adds a fresh configuration and forces a reconnect to it.
     * Returns true once any matching network has been enabled, even when addNetwork failed.
     */
    @Suppress("DEPRECATION")
    fun connectWifiForLegacyAndroid(
        mWifiManager: WifiManager,
        ssid: String,
        enterpriseConfig: WifiEnterpriseConfig,
        isHidden: Boolean,
        infof: (String) -> Unit,
    ): Boolean {
        val config = WifiConfiguration()
        // WifiConfiguration expects the SSID in quotes; a name like Campus is stored as "Campus".
        config.SSID = '"'.toString() + ssid + '"'
        config.hiddenSSID = isHidden
        config.status = WifiConfiguration.Status.ENABLED
        // Only EAP and 802.1X key management stay set, so the entry matches an enterprise network.
        config.allowedKeyManagement.clear()
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP)
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X)
        config.allowedProtocols.clear()
        config.enterpriseConfig = enterpriseConfig

        val configuredNetworks = mWifiManager.configuredNetworks

        // Old entries with this SSID are removed before the new one is added. removeNetwork can
        // fail, so its result is only logged, and entries that fail to delete stay in the list.
        for (cfg in configuredNetworks) {
            if (cfg == null) {
                continue
            }
            if (cfg.SSID == ssid || cfg.SSID == config.SSID) {
                val result = mWifiManager.removeNetwork(cfg.networkId)
                infof("removeNetwork $ssid, removeNetwork:$result")
            }
        }
        // An exception is treated the same as addNetwork's own failure value, -1.
        val netId = try {
            mWifiManager.addNetwork(config)
        } catch (e: Exception) {
            infof("connect $ssid,addNetwork error:${e.message}")
            -1
        }
        infof("connect $ssid, addNetwork :$netId")
        if (netId != -1) {
            // Disconnect, enable with disableOthers set to true, then reconnect, so the device
            // moves to this network. These results are only logged, and true is returned whatever
            // they are.
            val disconnect = mWifiManager.disconnect()
            val enableNetwork = mWifiManager.enableNetwork(netId, true)
            val reconnect = mWifiManager.reconnect()
            infof("connect $ssid,addNetwork succeed , disconnect:$disconnect, enableNetwork:$enableNetwork,reconnect:$reconnect")
            return true
        } else {
            // Entries that could not be removed earlier are still listed. The first match is
            // enabled instead of giving up.
            for (cfg in mWifiManager.configuredNetworks) {
                if (cfg == null) {
                    continue
                }
                if (cfg.SSID == ssid || cfg.SSID == config.SSID) {
                    val disconnect = mWifiManager.disconnect()
                    val enableNetwork = mWifiManager.enableNetwork(cfg.networkId, true)
                    val reconnect = mWifiManager.reconnect()
                    infof("connect $ssid, addNetwork failed , disconnect:$disconnect, enableNetwork:$enableNetwork,reconnect:$reconnect")
                    return true
                }
            }
        }
        return false
    }

    /**
     * Before P there is no single location switch, so either the GPS or the network provider being
     * on counts as enabled. An exception from the query counts as disabled.
     */
    fun isLocationServiceEnabled(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return locationManager.isLocationEnabled
        } else {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return try {
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (ex: Exception) {
                false
            }
        }
    }

    /**
     * Both permissions are checked first; only the SDK version decides which of them counts.
     */
    fun hasLocationPermission(context: Context): Boolean {
        val fineLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Before Android Q, ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION can be granted any one,
        // After Android Q, ACCESS_FINE_LOCATION is granted is required.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return fineLocation
        }
        return fineLocation || coarseLocation
    }

    fun isWifiEnabled(context: Context): Boolean {
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.isWifiEnabled
    }

    /**
     * Returns the first DNS name (GeneralName type 2) among the certificate's subject alternative
     * names. That name then becomes the required server domain suffix. A null certificate gives
     * null. A missing name list makes the loop throw, which is caught; that case, no DNS entry and
     * any other error all fall back to the fixed default.
     */
    @Suppress("UNCHECKED_CAST")
    private fun parseSuffixDomain(
        certificate: X509Certificate?, infof: (String) -> Unit,
    ): String? {
        if (certificate == null) {
            return null
        }
        try {
            val altNames = certificate.subjectAlternativeNames
            for (item in altNames) {
                // Each entry is a two-element list: the integer name type, then the value, which
                // is a String for DNS names.
                val type = item[0] as Int
                if (type == 2) {
                    return item[1] as String
                }
            }
        } catch (ex: Exception) {
            infof("parsrSuffixDomain error : ${ex.message}")
        }
        return "sase.example"
    }

    /**
     * Reads the certificate from the bytes of the text with CertificateFactory. A result that is
     * not X.509 becomes null through as?. Only CertificateException is caught; any other exception
     * reaches connectWifi.
     */
    private fun parseCertificate(
        caString: String, infof: (String) -> Unit
    ): X509Certificate? {
        // A blank string means no CA certificate, and connectWifi then refuses with ErrorParam.
        if (caString.isBlank()) return null
        try {
            val certificateFactory = CertificateFactory.getInstance("X.509")
            val cert = caString.byteInputStream().use { certificateFactory.generateCertificate(it) }
            return cert as? X509Certificate
        } catch (ex: CertificateException) {
            ex.printStackTrace()
            infof("parseCertificate error : ${ex.message}")
            return null
        }
    }

    /**
     * Builds the PEAP/MSCHAPv2 config shared by all three connect paths. Along with the CA,
     * domainSuffixMatch requires the server certificate to carry a name ending in that suffix.
     */
    private fun createWifiEnterpriseConfig(
        username: String,
        password: String,
        anonymousIdentity: String,
        caCertificate: X509Certificate?,
        domainSuffixMatch: String?,
    ): WifiEnterpriseConfig {
        val mWifiEnterpriseConfig = WifiEnterpriseConfig()
        mWifiEnterpriseConfig.identity = username
        mWifiEnterpriseConfig.anonymousIdentity = anonymousIdentity
        mWifiEnterpriseConfig.password = password
        mWifiEnterpriseConfig.eapMethod = WifiEnterpriseConfig.Eap.PEAP
        mWifiEnterpriseConfig.phase2Method = WifiEnterpriseConfig.Phase2.MSCHAPV2
        mWifiEnterpriseConfig.caCertificate = caCertificate
        mWifiEnterpriseConfig.domainSuffixMatch = domainSuffixMatch
        return mWifiEnterpriseConfig
    }
}
