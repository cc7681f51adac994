package com.drarotro.easycapture.core.services.input.dms;

import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;

import java.util.List;
import java.util.Map;

/** Reads the DMS folders configured as inputs (DMSConfig.inputs). */
public interface IDMSAbsorptionService {

    /** Documents waiting in each input folder, for one buyer or all (null). */
    Map<DMSFolderInputWay, Integer> getNBDocumentsToAbsorb(String pIdBuyer);

    /** Imports the documents of the input folder as new capture documents (then removes them from the DMS); the saved documents, to interpret. */
    List<DocumentBean> absorb(DMSFolderInputWay pInputWay);
}
