/*
 * No bindings of its own; values come from setUser and put().
 */
package com.drarotro.easycapture.core.model.scripts;

public class ScriptLabelParameters extends ScriptParameters {
}
