package com.drarotro.easycapture.core.model.scripts;

/** Outcome of a script run: its value, what it printed, and its error with the line, if any. */
public class ScriptResult {

    private Object value;
    private String output;
    private String error;
    private Integer line;

    public Object getValue() {
        return value;
    }

    public void setValue(Object pValue) {
        value = pValue;
    }

    public String getOutput() {
        return output;
    }

    public void setOutput(String pOutput) {
        output = pOutput;
    }

    public String getError() {
        return error;
    }

    public void setError(String pError) {
        error = pError;
    }

    public Integer getLine() {
        return line;
    }

    public void setLine(Integer pLine) {
        line = pLine;
    }
}
