/*
 * Saves a driver through Kader.speichere, passing the entered values together with the previous
 * values from basis. With a null basis every basis argument is null. Otherwise personal number and
 * email map null to an empty string, and the login is recomposed.
 */
package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Driver
import com.miritra.bordlog.desktop.data.InviteImport
import com.miritra.bordlog.desktop.data.Kader
import com.miritra.bordlog.desktop.data.Settings

internal class SpeichereKaderAction(
    private val basis: Driver?,
    private val name: String,
    private val nummer: String,
    private val email: String,
    private val srvUrl: String,
    private val srvUser: String,
    private val admin: Boolean,
) : () -> Kader.Fehler? {
    override fun invoke(): Kader.Fehler? {
            val basisUuid = basis?.uuid
            val basisName = basis?.name
            val basisWebdavLogin = basis?.let { b ->
                val login = b.webdavLogin ?: ""
                // A blank or missing webdavLogin gives Settings.url with an empty username.
                // Otherwise zerlegeZugang splits the login against Settings.url before
                // komponiereLogin joins the parts again.
                val (basisUrl, basisUsername) =
                    if (login.isBlank()) Settings.url to ""
                    else InviteImport.zerlegeZugang(Settings.url, login)
                InviteImport.komponiereLogin(basisUrl, basisUsername)
            }
            val basisAdmin = basis?.isAdmin
            val basisPersonalNumber = basis?.let { it.personalNumber ?: "" }
            val basisEmail = basis?.let { it.email ?: "" }
            return Kader.speichere(
                basisUuid,
                name, nummer, email, srvUrl, srvUser, admin,
                basisName, basisWebdavLogin, basisAdmin, basisPersonalNumber, basisEmail,
            )
    }

}
