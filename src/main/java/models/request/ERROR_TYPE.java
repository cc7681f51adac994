/*
 * Categories for CaptureError, with JVM_NOT_64 as the only one.
 */
package models.request;

public enum ERROR_TYPE {
    JVM_NOT_64
}
