/*
 * Adds no bindings; only setUser and put() fill its map.
 */
package com.drarotro.easycapture.core.model.scripts;

public class ScriptIndexParameters extends ScriptParameters {
}
