/*
 * Yields a trip's business partner and throws NullPointerException if it is null.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Trip

internal object BusinessPartnerKey : (Trip) -> String {
    override fun invoke(it: Trip): String = it.businessPartner!!
}
