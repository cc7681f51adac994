package com.drarotro.easycapture.core.business.document.builder.transcoder;

/** A transcoding that overrides, for one source, the value given at a higher level. */
public class OverrideTranscodValue extends ATranscodValue {
}
