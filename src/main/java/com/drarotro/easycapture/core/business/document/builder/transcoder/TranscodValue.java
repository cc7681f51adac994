/*
 * Plain stored transcoding; adds nothing and is tagged "TranscodValue".
 */
package com.drarotro.easycapture.core.business.document.builder.transcoder;

public class TranscodValue extends ATranscodValue {
}
