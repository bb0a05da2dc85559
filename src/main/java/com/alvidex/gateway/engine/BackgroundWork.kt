package com.alvidex.gateway.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Scope de travail **partagé par le processus**, qui ne dépend pas du
 * cycle de vie d'un composant Android.
 */
object BackgroundWork {

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and the IO dispatcher suits
     * blocking work.
     */
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
