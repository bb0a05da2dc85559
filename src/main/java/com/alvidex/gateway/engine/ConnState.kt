package com.alvidex.gateway.engine

/** État de la connexion. */
enum class ConnState { STOPPED, ONLINE, SENDING, OFFLINE, OFFLINE_PAUSED }
