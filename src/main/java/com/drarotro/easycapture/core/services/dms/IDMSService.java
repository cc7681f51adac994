package com.drarotro.easycapture.core.services.dms;

import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.drarotro.easycapture.core.model.output.dms.type.DMSMappingVariable;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSWorkflow;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.template.Template;

import java.util.List;

/** Client of the external DMS named in the host's stored DMSConfig (plain HTTP + JSON). */
public interface IDMSService {

    boolean checkConnexion();

    /** Whether the DMS accepts these credentials of one of its users. */
    boolean checkUser(String pLogin, String pPassword);

    DMSConfig getDBDMSConfig();

    /** Saves the host's single DMS config; with pKeepTypes the stored type binds it does not hold are kept. */
    void saveDMSConfig(DMSConfig pConfig, boolean pKeepTypes);

    List<DMSType> getDMSTypes();

    /** The type, or null when the DMS does not know it. */
    DMSType getDMSType(String pIdType);

    /** The workflow variables of the type, mapped as the stored bind says; null when the type is unknown. */
    List<DMSMappingVariable> getTypeVariables(String pIdType);

    /** Creates the bound type in the DMS; the bind with the DMS ids, or null on failure. */
    DMSTypeBind saveType(DMSTypeBind pBind);

    DMSTypeBind buildDMSTypeBind(DMSType pType, String pDocTypeID);

    DMSTypeBind buildDMSTypeBind(DMSType pType, Template pTemplate);

    List<DMSUser> getDMSUsers();

    /** Items of the folder (the root when null). */
    List<DMSItem> getContentOfDMSFolder(DMSFolder pFolder) throws OBDMSException;

    DMSItem createFolder(DMSFolder pParent, String pName, OBUser pUser);

    DMSItem renameDMSItem(DMSFolder pItem, String pName, OBUser pUser);

    List<DMSWorkflow> getWorkflows();

    /** Sends the document to the DMS in the background, then runs pOnSent. */
    void sendManually(String pIdDMSType, String pIdDocument, List<DMSMetadataValue> pValues, OBUser pUser, Runnable pOnSent);

    boolean sendDocument(DocumentBean pDocument, String pName);

    List<DMSComment> getDMSCommentsFromDocument(String pIdDMS);

    /** Adds a comment to the local document (waiting when it is not on the DMS yet); an HTTP status. */
    int addNewComment(String pIdDocument, DMSComment pComment, DMSUser pUser, String pIdTask);

    boolean editComment(DMSComment pComment, DMSUser pUser);

    boolean deleteDMSComments(List<String> pIds, DMSUser pUser);

    DMSTaskValidation handleExternTaskValidation(OBUser pUser, DMSTaskValidation pValidation);
}
