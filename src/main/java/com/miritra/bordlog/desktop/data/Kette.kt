package com.miritra.bordlog.desktop.data

object Kette {

    // Eine stabile, eindeutige Reihenfolge: erst nach Startzeit, bei Gleichstand nach
    // Endzeit, bei nochmaligem Gleichstand nach der `uuid`.
    val ORDNUNG: Comparator<Trip> =
        compareBy<Trip> { it.startTs }.thenBy { it.endTs }.thenBy { it.uuid }

    // Zwei Bereiche überschneiden sich, wenn jeder vor dem Ende des anderen beginnt;
    // bloßes Aneinanderstoßen zählt nicht.
    fun ueberschneidet(vonA: Long, bisA: Long, vonB: Long, bisB: Long): Boolean =
        vonA < bisB && bisA > vonB

    /**
     * Returns a new list and leaves the given list in its order.
     */
    fun sortiert(trips: List<Trip>): List<Trip> = trips.sortedWith(ORDNUNG)

    // Neueste zuerst.
    fun absteigend(trips: List<Trip>): List<Trip> = sortiert(trips).asReversed()
}
