package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.model.scripts.ScriptParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptResult;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class ScriptService implements IScriptService {

    private static final NashornScriptEngineFactory ENGINES = new NashornScriptEngineFactory();

    @Inject
    public ScriptService(@Assisted HostContext pHostContext) {
    }

    @Override
    public CompletionStage<ScriptResult> evaluateSourceCode(OBScriptedObj pScript, ScriptParameters pParameters) {
        return CompletableFuture.supplyAsync(() -> {
            // No Java class is reachable from the script: only the bound values.
            ScriptEngine engine = ENGINES.getScriptEngine(new String[] {"--language=es6"}, ScriptService.class.getClassLoader(), c -> false);
            StringWriter out = new StringWriter();
            engine.getContext().setWriter(out);
            engine.getContext().setErrorWriter(out);
            engine.getBindings(ScriptContext.ENGINE_SCOPE).putAll(pParameters.getBindings());
            ScriptResult result = new ScriptResult();
            try {
                engine.put(ScriptEngine.FILENAME, pScript.getName());
                result.setValue(toPlain(engine.eval(pScript.getScript() == null ? "" : pScript.getScript())));
            } catch (ScriptException e) {
                result.setError(e.getMessage());
                result.setLine(e.getLineNumber() < 0 ? null : e.getLineNumber());
            } catch (RuntimeException e) {
                result.setError(e.toString());
            }
            result.setOutput(out.toString());
            return result;
        });
    }

    /** Script objects and arrays become maps and lists, undefined becomes null. */
    private static Object toPlain(Object pValue) {
        if (pValue instanceof ScriptObjectMirror) {
            ScriptObjectMirror mirror = (ScriptObjectMirror) pValue;
            if (mirror.isArray()) {
                List<Object> list = new ArrayList<>();
                mirror.values().forEach(v -> list.add(toPlain(v)));
                return list;
            }
            if (mirror.isFunction()) {
                return mirror.toString();
            }
            Map<String, Object> map = new LinkedHashMap<>();
            mirror.forEach((k, v) -> map.put(k, toPlain(v)));
            return map;
        }
        return ScriptObjectMirror.isUndefined(pValue) ? null : pValue;
    }

    @Override
    public CompletionStage<ScriptResult> evaluateScriptIndex(int pIdUnit, String pBuyerID, String pThirdPartID, String pParentTemplateID,
                                                             String pIndexID, List<AIndexInfo> pIndexes, String pDocumentBeanID, OBUser pUser) {
        throw new UnsupportedOperationException("J46");
    }
}
