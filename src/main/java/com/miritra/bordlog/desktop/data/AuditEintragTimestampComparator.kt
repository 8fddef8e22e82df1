/*
 * Orders audit entries oldest first by comparing their timestamps with compareValues.
 */
package com.miritra.bordlog.desktop.data

/** Chronologisch nach timestamp. */
private class AuditEintragTimestampComparator : Comparator<AuditEintrag> {
    override fun compare(a: AuditEintrag, b: AuditEintrag): Int =
        compareValues(a.timestamp, b.timestamp)
}
