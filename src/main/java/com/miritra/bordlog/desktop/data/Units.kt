package com.miritra.bordlog.desktop.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Display units.
 *
 * Each unit carries its code (the persisted settings value), its label and,
 * where it applies, its factor relative to the base unit (km, l, kWh, kg).
 */
object Units {

    /** Apparent energy content of a gallon of gasoline, for MPGe. */
    const val KWH_PER_GALLON_EQUIVALENT = 33.7

    /**
     * perKm is display units per kilometre, so a stored km value is multiplied by it: 100 km ×
     * 0.621371 ≈ 62.14 mi.
     */
    enum class Distance(val code: String, val label: String, val perKm: Double) {
        KM("km", "km", 1.0),
        MI("mi", "mi", 0.621371192237334);

        /**
         * A null or unknown code falls back to KM, so an unset or stale setting never fails; each
         * sibling from() does the same with its own default.
         */
        companion object { fun from(code: String?): Distance = entries.firstOrNull { it.code == code } ?: KM }
    }

    enum class Volume(val code: String, val label: String, val perLiter: Double) {
        LITER("l", "l", 1.0),
        /**
         * Same direction as perKm: 50 l × 0.264172 ≈ 13.21 US gal, or × 0.219969 ≈ 11.00 UK gal.
         */
        GAL_US("gal_us", "gal", 0.264172052358148),
        GAL_UK("gal_uk", "gal UK", 0.219969157332561);

        companion object { fun from(code: String?): Volume = entries.firstOrNull { it.code == code } ?: LITER }
    }

    enum class Energy(val code: String, val label: String, val perKwh: Double) {
        KWH("kwh", "kWh", 1.0),
        /**
         * 2.5 kWh × 1000 = 2500 Wh.
         */
        WH("wh", "Wh", 1000.0);

        companion object { fun from(code: String?): Energy = entries.firstOrNull { it.code == code } ?: KWH }
    }

    enum class Mass(val code: String, val label: String, val perKg: Double) {
        KG("kg", "kg", 1.0),
        /**
         * 10 kg × 2.204623 ≈ 22.05 lb.
         */
        LB("lb", "lb", 2.20462262184878);

        companion object { fun from(code: String?): Mass = entries.firstOrNull { it.code == code } ?: KG }
    }

    /** Fuel-consumption display variants (l/100 km by default).
     *  The code is the persistence key, so keep it stable. */
    enum class ConsumptionFuel(val code: String, val label: String) {
        L_100KM("l_100km", "l/100 km"),
        KM_L("km_l", "km/l"),
        MPG_US("mpg_us", "mpg (US)"),
        MPG_UK("mpg_uk", "mpg (UK)"),
        GAL_100MI("gal_100mi", "gal/100 mi");

        companion object { fun from(code: String?): ConsumptionFuel = entries.firstOrNull { it.code == code } ?: L_100KM }
    }

    /** EV consumption display variants (kWh/100 km by default). */
    enum class ConsumptionEv(val code: String, val label: String) {
        KWH_100KM("kwh_100km", "kWh/100 km"),
        WH_KM("wh_km", "Wh/km"),
        MI_KWH("mi_kwh", "mi/kWh"),
        WH_MI("wh_mi", "Wh/mi"),
        KWH_100MI("kwh_100mi", "kWh/100 mi"),
        MPGE("mpge", "MPGe");

        companion object { fun from(code: String?): ConsumptionEv = entries.firstOrNull { it.code == code } ?: KWH_100KM }
    }

    /** Canonical store unit of a track-quantity type. */
    enum class QuantityKind(val canonical: String) {
        LIQUID("l"),        // volume
        ENERGY("kWh"),      // energy
        MASS("kg");         // mass

        companion object {
            /**
             * A null or unknown canonical unit is treated as LIQUID.
             */
            fun from(canonical: String?): QuantityKind =
                entries.firstOrNull { it.canonical == canonical } ?: LIQUID
        }
    }

    enum class Preset(
        val code: String,
        val distance: Distance,
        val volume: Volume,
        val energy: Energy,
        val mass: Mass,
        val consumptionFuel: ConsumptionFuel,
        val consumptionEv: ConsumptionEv
    ) {
        METRIC("metric", Distance.KM, Volume.LITER, Energy.KWH, Mass.KG, ConsumptionFuel.L_100KM, ConsumptionEv.KWH_100KM),
        US("us", Distance.MI, Volume.GAL_US, Energy.KWH, Mass.LB, ConsumptionFuel.MPG_US, ConsumptionEv.MI_KWH),
        /**
         * UK keeps kilograms, unlike US.
         */
        UK("uk", Distance.MI, Volume.GAL_UK, Energy.KWH, Mass.KG, ConsumptionFuel.MPG_UK, ConsumptionEv.MI_KWH),
        /**
         * Differs from METRIC only in the fuel-consumption unit.
         */
        KM_PER_LITER("km_l", Distance.KM, Volume.LITER, Energy.KWH, Mass.KG, ConsumptionFuel.KM_L, ConsumptionEv.KWH_100KM);

        companion object {
            fun from(code: String?): Preset = entries.firstOrNull { it.code == code } ?: METRIC

            /** The first preset whose exact tuple matches, or null. */
            fun matching(
                distance: String, volume: String, energy: String, mass: String,
                consumptionFuel: String, consumptionEv: String
            ): Preset? = entries.firstOrNull {
                // All six codes must match; a mixed custom selection yields null.
                it.distance.code == distance && it.volume.code == volume &&
                    it.energy.code == energy && it.mass.code == mass &&
                    it.consumptionFuel.code == consumptionFuel && it.consumptionEv.code == consumptionEv
            }
        }
    }

    /** Current format — observable so a Settings change re-renders the UI. */
    var fmt by mutableStateOf(load())
        /**
         * Only reload() replaces the value, so the UI shows what load() last read from Settings.
         */
        private set

    /**
     * Each setting goes through from(), so unset or unknown codes become the defaults rather than
     * errors.
     */
    private fun load() = UnitFormat(
        Distance.from(Settings.unitDistance),
        Volume.from(Settings.unitVolume),
        Energy.from(Settings.unitEnergy),
        Mass.from(Settings.unitMass),
        ConsumptionFuel.from(Settings.unitConsumptionFuel),
        ConsumptionEv.from(Settings.unitConsumptionEv)
    )

    /** Call after persisting a new unit selection. */
    fun reload() { fmt = load() }
}
