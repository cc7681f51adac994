/*
 * Every caller shares one static set of running keys, so the one-at-a-time rule holds across all
 * services that call send. The caller builds the steps. send reserves the key, starts the host's
 * progression indicator for that type with the step count, and returns while the steps run in
 * order on CompletableFuture's default executor.
 */
package com.drarotro.easycapture.core.services.document;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.ProgressionIndicator;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/** Runs the steps of a type deletion in the background, one deletion of each kind at a time per host, reporting the progression. */
public final class TypeDeletion {
    private static final Set<String> RUNNING = ConcurrentHashMap.newKeySet();
    private static final OBLogger LOGGER = new OBLogger(TypeDeletion.class);

    private TypeDeletion() {
    }

    public static void send(HostContext pHostContext, ProgressionIndicator.TYPE pType, String pId, String pTokenUserID, List<Runnable> pSteps)
            throws OBAlreadyProcessingException {
        String key = pHostContext.getDomain() + "/" + pType;
        // Set.add returns false when the key is already there, so a second caller fails before the
        // indicator is touched.
        if (!RUNNING.add(key)) {
            throw new OBAlreadyProcessingException("A deletion of " + pType + " is already running");
        }
        ProgressionIndicator indicator = pHostContext.getProgressionIndicatorFromType(pType);
        indicator.start(pTokenUserID, pSteps.size());
        CompletableFuture.runAsync(() -> {
            try {
                for (Runnable step : pSteps) {
                    step.run();
                    indicator.increment(pTokenUserID);
                }
                indicator.finish(pTokenUserID, "OK");
            } catch (RuntimeException e) {
                LOGGER.error(pHostContext, "Deletion of " + pId + " failed", e);
                indicator.finish(pTokenUserID, "ERROR");
            } finally {
                // Released whatever the outcome, so a later deletion of the same kind can start.
                RUNNING.remove(key);
            }
        });
    }
}
