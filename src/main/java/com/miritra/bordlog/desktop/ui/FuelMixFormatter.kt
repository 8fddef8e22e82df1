package com.miritra.bordlog.desktop.ui

import com.miritra.bordlog.desktop.data.Units

// Formatiert einen Mengen-Eintrag (Kraftstoffart → Menge) mit passender Einheit.
val FuelMixFormatter: (Map.Entry<String, Double>) -> CharSequence =
        { (art, wert) ->
            Units.fmt.quantity(wert, Units.QuantityKind.from(art))
        }
