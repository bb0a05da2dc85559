package com.alvidex.gateway.sms

/**
 * Décode l'état de livraison d'un accusé de réception, en 3GPP et en 3GPP2, et le ramène
 * à l'issue que la passerelle renvoie au serveur.
 *
 * ### 3GPP (GSM / UMTS)
 *
 *   * **`0x00`–`0x1F`** — remise aboutie : livré, statut brut conservé.
 *   * **`0x20`–`0x3F`** — remise encore en cours : on attend l'accusé suivant.
 *   * **`≥ 0x40`** — échec, statut brut conservé (borné à `0xFF`).
 *
 * ### 3GPP2 (CDMA)
 *
 * La classe d'erreur se lit sur les bits 24-25 du statut : `(status >> 24) & 0x3`.
 * `0` = livré, `2` = encore en transit, le reste = échec.
 *
 * Statut absent ou négatif : on s'en remet au résultat du broadcast.
 */
object DeliveryReport {

    /** Issue de décodage : livré, encore en cours ou échec. */
    enum class Outcome { DELIVERED, PENDING, UNDELIVERED }

    /**
     * deliveryStatus is null only when the outcome came from the broadcast result rather than a
     * decoded status.
     */
    data class Result(val outcome: Outcome, val deliveryStatus: Int?)

    /**
     * Classe un accusé de réception 3GPP2 d'après `(status >> 24) & 0x3` : `0` livré,
     * `2` encore en transit, le reste échec. `deliveryStatus` reçoit un code fixe par issue.
     */
    private fun decodeCdma(status: Int): Result {
        /**
         * ushr rather than shr keeps a set sign bit from turning the class negative; only bits
         * 24-25 survive the mask, so 0x02000000 gives class 2.
         */
        val errClass = (status ushr 24) and 0x3
        return when (errClass) {
            0 -> Result(Outcome.DELIVERED, 0)
            // These fixed codes reuse the 3GPP bands (0 delivered, 32 pending, 64 failed) so the
            // server sees one scale whatever the format.
            2 -> Result(Outcome.PENDING, 32)
            else -> Result(Outcome.UNDELIVERED, 64)
        }
    }

    const val FORMAT_3GPP2 = "3gpp2"

    /**
     * Décide l'issue d'un accusé de réception à partir du format de la PDU ([FORMAT_3GPP2] ou
     * `3gpp`), de son statut décodé (`null` si la PDU n'a pas pu être lue) et de [resultOk],
     * vrai quand le broadcast a signalé un succès.
     *
     * Ordre de préséance :
     *  1. statut absent → livré si [resultOk], sinon échec, sans statut ;
     *  2. format 3GPP2 → décodage de la classe d'erreur ;
     *  3. statut négatif → comme 1. ;
     *  4. sinon, lecture 3GPP du statut.
     */
    fun classify(format: String?, status: Int?, resultOk: Boolean): Result =
        if (status == null) {
            // With no PDU status the broadcast result code alone decides, and deliveryStatus stays
            // null so no raw code is reported.
            Result(if (resultOk) Outcome.DELIVERED else Outcome.UNDELIVERED, null)
        } else if (format == FORMAT_3GPP2) {
            // 3GPP2 is checked before the negative test because a CDMA status can have its high
            // bit set and still carry a valid error class.
            decodeCdma(status)
        } else if (status < 0x00) {
            // statut négatif : inexploitable, on s'en remet au resultCode
            Result(if (resultOk) Outcome.DELIVERED else Outcome.UNDELIVERED, null)
        } else if (status <= 0x1F) {
            // 0x00–0x1F : remise aboutie
            Result(Outcome.DELIVERED, status)
        } else if (status <= 0x3F) {
            // 0x20–0x3F : remise encore en cours
            Result(Outcome.PENDING, status)
        } else {
            // ≥ 0x40 : échec, on conserve l'octet brut
            Result(Outcome.UNDELIVERED, status.coerceAtMost(0xFF))
        }
}
