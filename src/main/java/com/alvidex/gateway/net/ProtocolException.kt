package com.alvidex.gateway.net

/**
 * Corps de réponse inattendu par rapport au contrat du protocole passerelle.
 * Convertie en [ApiException] (message soigné) par le client.
 */
class ProtocolException(message: String) : Exception(message)
