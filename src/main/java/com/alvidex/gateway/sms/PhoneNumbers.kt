package com.alvidex.gateway.sms

/**
 * Normalise un numéro de destination : on garde les chiffres et un `+` en première position,
 * et on retire les séparateurs usuels (espaces, tirets, points, parenthèses, slash).
 * Retourne `null` pour tout autre caractère, ou s'il reste moins de 3 chiffres.
 *
 * Ne valide pas le format E.164 : « 06 12 34 56 78 » est accepté tel quel.
 */
object PhoneNumbers {

    fun normalize(raw: String): String? {
        val trimmed = raw.trim()
        val out = StringBuilder()
        trimmed.forEachIndexed { index, c ->
            when {
                c in '0'..'9' -> out.append(c)
                // A plus is kept only as the first character after trimming; a later plus falls
                // through to the else branch and rejects the whole number.
                c == '+' && index == 0 -> out.append(c)
                c == ' ' || c == '.' || c == '-' || c == '(' || c == ')' || c == '/' -> {
                    // séparateur ignoré
                }
                else -> return null // lettre ou syntaxe : ce n'est pas un numéro
            }
        }
        val normalized = out.toString()
        val digits = normalized.count { it.isDigit() }
        // The count covers digits only, so "+12" has two digits and yields null.
        return normalized.takeIf { digits >= 3 }
    }
}
