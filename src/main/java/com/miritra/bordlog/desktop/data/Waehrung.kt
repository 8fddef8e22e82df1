/*
 * Turns currency codes into display symbols and formats amounts with them. Lookup uppercases the
 * code first, so case does not matter, and codes missing from the table fall back to the
 * uppercased code. Number formatting uses the locale taken from Units.fmt.loc.
 */
package com.miritra.bordlog.desktop.data

/**
 * Holds no state besides the fixed symbol table, so both functions can be called in any order.
 */
object Waehrung {
    /** Lesbare Symbole je Währungscode. */
    private val SYMBOLE = mapOf(
        "EUR" to "€", "CHF" to "CHF", "PLN" to "zł", "CZK" to "Kč",
        "HUF" to "Ft", "AOA" to "Kz", "AWG" to "Afl.", "BDT" to "৳",
        "BGN" to "лв", "BIF" to "FBu", "BND" to "B\$", "BOB" to "Bs",
        "BRL" to "R\$", "BTN" to "Nu.", "BWP" to "P", "BZD" to "BZ\$",
        "CRC" to "₡", "DJF" to "Fdj", "DOP" to "RD\$", "DZD" to "DA",
        "ERN" to "Nfk", "GHS" to "GH₵", "GMD" to "D", "GNF" to "FG",
        "GTQ" to "Q", "HKD" to "HK\$", "HTG" to "G", "INR" to "₹",
        "KES" to "KSh", "KZT" to "₸", "LBP" to "ل.ل", "LKR" to "Rs",
        "LRD" to "L\$", "LYD" to "LD (arab. ل.د)", "MAD" to "DH", "MGA" to "Ar",
        "MOP" to "MOP\$", "MRU" to "UM", "MVR" to "Rf", "MWK" to "MK",
        "MYR" to "RM", "MZN" to "MT", "NAD" to "N\$", "NGN" to "₦",
        "NIO" to "C\$", "NPR" to "रू", "PAB" to "B/.", "PEN" to "S/",
        "PHP" to "₱", "PYG" to "₲", "RON" to "lei", "RUB" to "₽",
        "RWF" to "FRw", "SBD" to "SI\$", "SDG" to "£SD", "SGD" to "S\$",
        "SLE" to "Le", "SOS" to "Sh", "STN" to "Db", "TND" to "DT (arab. د.ت)",
        "TOP" to "T\$", "TTD" to "TT\$", "TZS" to "TSh", "UAH" to "₴",
        "UGX" to "USh", "UYU" to "\$U", "VES" to "Bs.", "VUV" to "VT",
        "WST" to "WS\$", "XAF" to "FCFA", "XCG" to "Cg", "XOF" to "CFA",
        "XPF" to "F", "ZAR" to "R", "ZWG" to "ZiG",
    )

    /** Ein lesbares Zeichen für die Anzeige; unbekannte Codes werden in Großbuchstaben zurückgegeben. */
    fun zeichen(code: String): String = SYMBOLE[code.uppercase()] ?: code.uppercase()

    /** Betrag plus Zeichen; HUF ohne, alle anderen mit zwei Nachkommastellen. */
    fun betrag(wert: Double, code: String): String {
        // Uppercasing here lets "huf" also get zero decimals; 1234.5 HUF is rounded to 1235, while
        // 3.456 EUR keeps two decimals (3.46).
        val muster = if (code.uppercase() == "HUF") "%.0f" else "%.2f"
        // The symbol always follows the number after one space; an unknown code such as "usd"
        // yields "12.00 USD", with the decimal separator set by the locale.
        return "${muster.format(Units.fmt.loc, wert)} ${zeichen(code)}"
    }
}
