/*
 * The workflow states of a document. DocumentBeanDao treats any stored value outside this list as
 * invalid.
 */
package com.drarotro.easycapture.core.model.bean;

public enum DocumentState {
    TO_INTERPRET, IN_REINTERPRETATION, TO_VALIDATE, DOCUMENT_FINAL, WORKFLOW_DONE, ERROR
}
