/*
 * Answers yes-or-no questions about the device's active network through the platform connectivity
 * service. Every public check goes through one private lookup of the active network. That lookup
 * gives null when there is no network or the read fails, and each check then answers false. The
 * speed check adds a table of network type and subtype on top of the connected test.
 */
package com.priderel.vws.Utils

import android.content.Context
import android.net.NetworkInfo

class ConnectivityManager{

    companion object {
        /**
         * No active network gives null, and so does any failure while reading it, which is logged;
         * the checks below answer false for it.
         */
        private fun getNetworkInfo(context: Context): NetworkInfo? {
            try {
                // The full name is needed because this class's own name hides the platform
                // ConnectivityManager.
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
                return connectivityManager.activeNetworkInfo
            }
            catch(ex: Exception) {
                ex.printStackTrace();
                return null
            }
        }

        fun isConnected(context: Context) : Boolean{
            // No active network answers false, so callers can show their offline message.
            return getNetworkInfo(context)?.isConnected == true
        }

        fun isConnectedToWifi(context: Context) : Boolean{
            // The elvis return turns a missing network into false, so the property reads below
            // never see null.
            val info: NetworkInfo = getNetworkInfo(context) ?: return false
            // A network that is connected over another transport, such as mobile data, still gives
            // false here.
            return (info.isConnected && info.type == android.net.ConnectivityManager.TYPE_WIFI)
        }

        fun isConnectedToMobile(context: Context) : Boolean{
            val info: NetworkInfo = getNetworkInfo(context) ?: return false
            return (info.isConnected && info.type == android.net.ConnectivityManager.TYPE_MOBILE)
        }

        fun isConnectedFast(context: Context) : Boolean{
            val info : NetworkInfo = getNetworkInfo(context) ?: return false
            // Both conditions must hold, so a Wi-Fi network that is still connecting gives false.
            return (info.isConnected && isConnectionFast(info.type, info.subtype))
        }

        /**
         * The answer depends only on the constants. Wi-Fi is always fast, mobile is fast only for
         * the first group of subtypes, and any other transport is slow.
         */
        private fun isConnectionFast(type: Int,subType: Int): Boolean{
            return when (type) {
                android.net.ConnectivityManager.TYPE_WIFI -> true
                android.net.ConnectivityManager.TYPE_MOBILE -> when (subType) {
                    android.telephony.TelephonyManager.NETWORK_TYPE_HSDPA,
                    android.telephony.TelephonyManager.NETWORK_TYPE_HSPA,
                    android.telephony.TelephonyManager.NETWORK_TYPE_HSPAP,
                    android.telephony.TelephonyManager.NETWORK_TYPE_HSUPA,
                    android.telephony.TelephonyManager.NETWORK_TYPE_LTE,
                    android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_0,
                    android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_A,
                    android.telephony.TelephonyManager.NETWORK_TYPE_EVDO_B,
                    android.telephony.TelephonyManager.NETWORK_TYPE_UMTS,
                    android.telephony.TelephonyManager.NETWORK_TYPE_EHRPD ->
                        true

                    // This group gives the same result as the else branch, so any subtype not in
                    // the first group is slow, including values this table does not name.
                    android.telephony.TelephonyManager.NETWORK_TYPE_GPRS,
                    android.telephony.TelephonyManager.NETWORK_TYPE_CDMA,
                    android.telephony.TelephonyManager.NETWORK_TYPE_EDGE,
                    android.telephony.TelephonyManager.NETWORK_TYPE_UNKNOWN,
                    android.telephony.TelephonyManager.NETWORK_TYPE_1xRTT,
                    android.telephony.TelephonyManager.NETWORK_TYPE_IDEN ->
                        false
                    else -> false
                }

                else -> false
            }
        }
    }

}
