/*
 * Default concrete index value, used when the JSON has no "@type".
 */
package com.drarotro.easycapture.core.business.flatDetections.index;

public class IndexInfo extends AIndexInfo {
}
