package com.miritra.bordlog.desktop.data

// 0 für EUR, 1 für andere Währungen.
private class RefuelingCurrencyKey : (Refueling) -> Comparable<*>? {
    /**
     * The match is case-sensitive, so "eur" counts as foreign and sorts after EUR.
     */
    override fun invoke(it: Refueling): Comparable<*>? = if (it.currency != "EUR") 1 else 0
}
