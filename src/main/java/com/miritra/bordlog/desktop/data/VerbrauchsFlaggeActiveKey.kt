package com.miritra.bordlog.desktop.data

// 0 für aktive, 1 für inaktive Flaggen.
private class VerbrauchsFlaggeActiveKey : (VerbrauchsFlagge) -> Comparable<*>? {
    /**
     * In ascending order, active flags therefore come before inactive ones.
     */
    override fun invoke(it: VerbrauchsFlagge): Comparable<*>? = if (it.active) 0 else 1
}
