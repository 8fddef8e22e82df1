package com.miritra.bordlog.desktop.data

/** Sortiert Audit-Einträge nach Zeitstempel, älteste zuerst. */
private class AuditEintragZeitVergleich : Comparator<AuditEintrag> {
    /**
     * Equal timestamps compare as 0, keeping their relative order in stable sorts.
     */
    override fun compare(a: AuditEintrag, b: AuditEintrag): Int =
        compareValues(a.timestamp, b.timestamp)
}
