/*
 * Reads an X.509 certificate from the app's assets, logs its expiry date and returns its public
 * key. If opening, parsing or the cast fails, the error is printed and null is returned.
 */
package com.priderel.vws.Encryption

import android.content.Context
import android.util.Log

import java.io.InputStream
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class Encryption {

    private fun extractPublicKeyFromCertificate(context:Context) : PublicKey? {

        var certificate: X509Certificate? = null
        var publicKey: PublicKey? = null
        var stream: InputStream? = null
        try {
            stream = context.assets.open("Priderel_cert.crt")
            val certificateFactory = CertificateFactory.getInstance("X.509")
            certificate = certificateFactory.generateCertificate(stream) as X509Certificate
            publicKey = certificate!!.publicKey
            Log.e("EXPIRE KEY => ",certificate.notAfter.toString())
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            try {
                // Runs after both success and failure; if open threw, stream is still null and the
                // ?. call skips closing.
                stream?.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

        return publicKey
    }

}
