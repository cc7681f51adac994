/*
 * Runs JavaScript through Nashorn on a background thread and returns value, printed output, error
 * and line in a ScriptResult. Each call builds its own ES6 engine from one shared factory, so
 * bindings from one run never reach another. Results pass through toPlain so callers get maps,
 * lists and plain values. evaluateScriptIndex finds an index's script in the resolved template,
 * binds the unit, index values and document, then hands over to evaluateSourceCode.
 */
package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.model.scripts.ScriptIndexParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptResult;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.template.TemplateDao;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public class ScriptService implements IScriptService {

    private static final NashornScriptEngineFactory ENGINES = new NashornScriptEngineFactory();

    private final HostContext hostContext;
    private final DocumentBeanDaoFactory documentDaoFactory;

    @Inject
    public ScriptService(@Assisted HostContext pHostContext, DocumentBeanDaoFactory pDocumentDaoFactory) {
        hostContext = pHostContext;
        documentDaoFactory = pDocumentDaoFactory;
    }

    @Override
    public CompletionStage<ScriptResult> evaluateSourceCode(OBScriptedObj pScript, ScriptParameters pParameters) {
        return CompletableFuture.supplyAsync(() -> {
            // No Java class is reachable from the script: only the bound values.
            ScriptEngine engine = ENGINES.getScriptEngine(new String[] {"--language=es6"}, ScriptService.class.getClassLoader(), c -> false);
            StringWriter out = new StringWriter();
            engine.getContext().setWriter(out);
            // Standard and error output share one writer, so the result shows them interleaved in
            // print order.
            engine.getContext().setErrorWriter(out);
            engine.getBindings(ScriptContext.ENGINE_SCOPE).putAll(pParameters.getBindings());
            ScriptResult result = new ScriptResult();
            try {
                // Setting the file name lets engine error messages name the script.
                engine.put(ScriptEngine.FILENAME, pScript.getName());
                // A null script is evaluated as an empty string.
                result.setValue(toPlain(engine.eval(pScript.getScript() == null ? "" : pScript.getScript())));
            } catch (ScriptException e) {
                result.setError(e.getMessage());
                // A negative line number means the engine knows no line and is stored as null.
                result.setLine(e.getLineNumber() < 0 ? null : e.getLineNumber());
            } catch (RuntimeException e) {
                // Other runtime failures become the error text instead of failing the future.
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
                // Conversion is recursive, so nested arrays and objects become nested lists and
                // maps.
                mirror.values().forEach(v -> list.add(toPlain(v)));
                return list;
            }
            if (mirror.isFunction()) {
                // A function has no data form and is returned as its text.
                return mirror.toString();
            }
            // LinkedHashMap keeps the script object's key order.
            Map<String, Object> map = new LinkedHashMap<>();
            mirror.forEach((k, v) -> map.put(k, toPlain(v)));
            return map;
        }
        return ScriptObjectMirror.isUndefined(pValue) ? null : pValue;
    }

    @Override
    public CompletionStage<ScriptResult> evaluateScriptIndex(int pIdUnit, String pBuyerID, String pThirdPartID, String pParentTemplateID,
                                                             String pIndexID, List<AIndexInfo> pIndexes, String pDocumentBeanID, OBUser pUser) {
        Template template = new TemplateDao(hostContext).resolve(pBuyerID, pThirdPartID, pParentTemplateID);
        DocIndexExtractorImpl index = template == null ? null : template.getExtractor(pIndexID);
        // A missing template or index gives an already completed error result, and no script runs.
        if (index == null) {
            ScriptResult result = new ScriptResult();
            result.setError("No index " + pIndexID + " in template " + pParentTemplateID);
            return CompletableFuture.completedFuture(result);
        }
        Map<String, String> values = new HashMap<>();
        // A repeated index id keeps its last value.
        pIndexes.forEach(i -> values.put(i.getIndexID(), i.getValue()));
        ScriptParameters parameters = new ScriptIndexParameters().put("idUnit", pIdUnit).put("indexes", values)
                .put("document", documentDaoFactory.create(hostContext).getById(pDocumentBeanID));
        parameters.setUser(pUser);
        // The script is named after the index so errors point to it.
        return evaluateSourceCode(new OBScriptedObj(index.getDocIndexName(), index.getScript(), null), parameters);
    }
}
