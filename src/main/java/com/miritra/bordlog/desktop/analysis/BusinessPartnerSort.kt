/*
 * Sort key from a trip's business partner; a null partner throws.
 */
package com.miritra.bordlog.desktop.analysis

import com.miritra.bordlog.desktop.data.Trip

internal object BusinessPartnerSort : (Trip) -> String {
    override fun invoke(it: Trip): String = it.businessPartner!!
}
