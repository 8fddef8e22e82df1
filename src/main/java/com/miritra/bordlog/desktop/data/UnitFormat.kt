package com.miritra.bordlog.desktop.data

import com.miritra.bordlog.desktop.data.Units.ConsumptionEv
import com.miritra.bordlog.desktop.data.Units.ConsumptionFuel
import com.miritra.bordlog.desktop.data.Units.Distance
import com.miritra.bordlog.desktop.data.Units.Energy
import com.miritra.bordlog.desktop.data.Units.Mass
import com.miritra.bordlog.desktop.data.Units.QuantityKind
import com.miritra.bordlog.desktop.data.Units.Volume
import com.miritra.bordlog.desktop.ui.I18n
import java.text.NumberFormat
import java.util.Locale

/**
 * UnitFormat: getrennte Anzeigeeinheiten für Entfernung, Volumen,
 * Energie und Masse sowie die Verbrauchsdarstellung.
 *
 * - distance/volume/energy/mass: gespeichert wird kanonisch
 *   (km / Liter / kWh / kg); Umrechnung NUR in der Anzeige.
 * - consumptionFuel/consumptionEv: Darstellungsmodus.
 */
class UnitFormat(
    val distance: Distance,
    val volume: Volume,
    val energy: Energy,
    val mass: Mass, val consumptionFuel: ConsumptionFuel, val consumptionEv: ConsumptionEv
) {
    /** Locale der aktiven UI-Sprache (I18n), bei leerer Sprache "de". */
    val loc: Locale get() = Locale.forLanguageTag(I18n.lang.ifBlank { "de" })

    val distanceLabel: String get() = distance.label
    /** Strecke ganze Einheiten (z. B. km, mi). */
    fun distanceInt(km: Double): String =
        NumberFormat.getIntegerInstance(loc).format(Math.round(km * distance.perKm)) +
                " ${distance.label}"

    /** Strecke mit 1 Nachkommastelle (z. B. km, 3,2 mi). */
    fun distance1(km: Double): String =
        String.format(loc, "%.1f %s", km * distance.perKm, distance.label)

    /** Tachowert (km → angezeigte Einheit, ganze Zahl). */
    fun odometer(km: Long): String =
        NumberFormat.getIntegerInstance(loc).format(Math.round(km * distance.perKm)) +
                " ${distance.label}"

    /** Reine Zahl ohne Einheit. */
    fun distanceNum(km: Double): String =
        String.format(loc, "%.1f", km * distance.perKm)

    /** Eingegebener Wert in der Anzeigeeinheit → gespeichert in km. */
    fun toKm(eingabe: Double): Double = eingabe / distance.perKm

    /** Tachodifferenz in ganzen Einheiten; bei < 1 anzeigbarem Unterschied
     *  1 Nachkommastelle (gleiche Einheit für beide Seiten). */
    fun odometerDiff(vonKm: Long, bisKm: Long): String {
        // Each reading is rounded on its own before subtracting, so the difference matches the two
        // whole numbers shown on screen.
        val d = Math.abs(
            Math.round(bisKm * distance.perKm) - Math.round(vonKm * distance.perKm)
        )
        // If both readings round to the same number but the raw km differ, show one decimal of the
        // exact difference so a real distance never reads as 0.
        return if (d == 0L && vonKm != bisKm)
            String.format(loc, "%.1f %s", Math.abs((bisKm - vonKm) * distance.perKm), distance.label)
        else NumberFormat.getIntegerInstance(loc).format(d) + " ${distance.label}"
    }

    /** Reine Tachozahl ohne Einheit gerundet. */
    fun odometerNum(km: Long): String =
        Math.round(km * distance.perKm).toString()

    /** Eingegebener Tachowert (Anzeigeeinheit) → gespeichert kanonisch in km (gerundet). */
    fun toKmRounded(eingabe: Long): Long = Math.round(eingabe / distance.perKm)

    /** Einen pro-km-Wert (z. B. €/km) in pro Anzeigeeinheit umrechnen. */
    fun perDistanceUnit(perKm: Double): Double = perKm / distance.perKm

    // --- Flüssigkeit/Energie/Masse (gespeichert kanonisch) ---
    fun quantityLabel(kind: QuantityKind): String = when (kind) {
        QuantityKind.LIQUID -> volume.label
        QuantityKind.ENERGY -> energy.label
        QuantityKind.MASS -> mass.label
    }

    /**
     * Canonical values are multiplied by this factor, the reverse of toKm, which divides.
     */
    fun factor(kind: QuantityKind): Double = when (kind) {
        QuantityKind.LIQUID -> volume.perLiter
        QuantityKind.ENERGY -> energy.perKwh
        QuantityKind.MASS -> mass.perKg
    }

    /** Gespeicherte Menge (kanonisch l/kWh/kg) in die Anzeigeeinheit. */
    fun quantity(canonical: Double, kind: QuantityKind, decimals: Int = 2): String =
        String.format(loc, "%.${decimals}f %s", canonical * factor(kind), quantityLabel(kind))

    /** Verbrauch in der Anzeigeeinheit oder null bei Nullmenge/-strecke. */
    fun consumption(canonicalQty: Double, km: Double, kind: QuantityKind): String? {
        // Zero or negative amounts or distances return null instead of dividing by zero or showing
        // a negative rate.
        if (canonicalQty <= 0.0 || km <= 0.0) return null
        return when (kind) {
            QuantityKind.LIQUID -> consumptionFuel(canonicalQty, km)
            QuantityKind.ENERGY -> consumptionEv(canonicalQty, km)
            // Mass has no display mode; it is always per 100 display distance units. With both
            // factors at 1, 5 kg over 200 km gives 2.50.
            QuantityKind.MASS -> String.format(
                loc, "%.2f %s/100 %s",
                canonicalQty * mass.perKg / (km * distance.perKm) * 100.0,
                mass.label, distance.label
            )
        }
    }

    /** E-Verbrauch abhängig vom gewählten EV-Modus. */
    fun consumptionEv(kwh: Double, km: Double): String? {
        // This check is repeated because the method is public and can be called directly.
        if (kwh <= 0.0 || km <= 0.0) return null
        return when (consumptionEv) {
            // For example, 18 kWh over 100 km gives 18.0, printed as "18,0" under the German
            // locale.
            ConsumptionEv.KWH_100KM -> String.format(loc, "%.1f kWh/100 km", kwh / km * 100.0)
            // 18 kWh over 100 km gives 180 Wh/km.
            ConsumptionEv.WH_KM -> String.format(loc, "%.0f Wh/km", kwh * 1000.0 / km)
            // Mile-based EV modes always convert through Distance.MI and ignore the selected
            // distance unit.
            ConsumptionEv.MI_KWH -> String.format(loc, "%.2f mi/kWh", (km * Distance.MI.perKm) / kwh)
            ConsumptionEv.WH_MI -> String.format(loc, "%.0f Wh/mi", kwh * 1000.0 / (km * Distance.MI.perKm))
            ConsumptionEv.KWH_100MI -> String.format(loc, "%.1f kWh/100 mi", kwh / (km * Distance.MI.perKm) * 100.0)
            // 33,7 kWh entsprechen einer Gallone Benzin
            ConsumptionEv.MPGE -> String.format(loc, "%.0f MPGe", (km * Distance.MI.perKm) / (kwh / Units.KWH_PER_GALLON_EQUIVALENT))
        }
    }

    /**
     * Same as quantity(LIQUID) but with 1 default decimal instead of 2.
     */
    fun quantityLiquid(liters: Double, decimals: Int = 1): String =
        String.format(loc, "%.${decimals}f %s", liters * volume.perLiter, volume.label)

    /** Verbrauch für Liter auf km abhängig vom gewählten Darstellungsmodus, null bei Nullmenge/-strecke. */
    fun consumptionFuel(liters: Double, km: Double): String? {
        if (liters <= 0.0 || km <= 0.0) return null
        return when (consumptionFuel) {
            ConsumptionFuel.L_100KM -> String.format(loc, "%.1f l/100 km", liters / km * 100.0)
            ConsumptionFuel.KM_L -> String.format(loc, "%.1f km/l", km / liters)
            // MPG_US and MPG_UK print the same "mpg" label; only the gallon factor differs.
            ConsumptionFuel.MPG_US -> String.format(loc, "%.1f mpg", (km * Distance.MI.perKm) / (liters * Volume.GAL_US.perLiter))
            ConsumptionFuel.MPG_UK -> String.format(loc, "%.1f mpg", (km * Distance.MI.perKm) / (liters * Volume.GAL_UK.perLiter))
            // This mode always uses US gallons and miles, whatever volume and distance units are
            // selected.
            ConsumptionFuel.GAL_100MI -> String.format(loc, "%.2f gal/100 mi", (liters * Volume.GAL_US.perLiter) / (km * Distance.MI.perKm) * 100.0)
        }
    }
}
