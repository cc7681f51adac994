/*
 * Thin wrapper over a Play logger named after the given class. The HostContext variants prefix
 * each message with the host's domain in brackets, for example "[d1] text".
 */
package com.drarotro.common.utils;

import com.drarotro.easycapture.context.HostContext;
import play.Logger;

public class OBLogger {
    private final Logger.ALogger logger;

    public OBLogger(Class<?> pClass) {
        logger = Logger.of(pClass);
    }

    public void info(String pMessage) {
        logger.info(pMessage);
    }

    public void info(HostContext pContext, String pMessage) {
        // Uses a placeholder here; a null context throws NullPointerException in this method and
        // in the other context variants.
        logger.info("[{}] {}", pContext.getDomain(), pMessage);
    }

    public void warn(HostContext pContext, String pMessage, Throwable pError) {
        // The prefix is concatenated here because the throwable takes the second argument.
        logger.warn("[" + pContext.getDomain() + "] " + pMessage, pError);
    }

    public void error(HostContext pContext, String pMessage, Throwable pError) {
        logger.error("[" + pContext.getDomain() + "] " + pMessage, pError);
    }

    public void error(String pMessage, Throwable pError) {
        logger.error(pMessage, pError);
    }
}
