package com.drarotro.easycapture.core.services.document.importexport;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.AOBObject;
import com.drarotro.easycapture.core.model.accounting.LedgerType;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.accounting.ILedgerTypeService;
import com.drarotro.easycapture.core.services.accounting.ILedgerTypeServiceFactory;
import com.drarotro.easycapture.core.services.corporate.IThirdPartTypeService;
import com.drarotro.easycapture.core.services.corporate.IThirdPartTypeServiceFactory;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeService;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.DocumentTypeContainer;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class DocumentTypeImportExportService implements IDocumentTypeImportExportService {
    private final HostContext hostContext;
    private final IDocumentTypeService documentTypeService;
    private final ILedgerTypeService ledgerTypeService;
    private final IThirdPartTypeService thirdPartTypeService;
    private final IDMSServiceFactory dmsServiceFactory;

    @Inject
    public DocumentTypeImportExportService(@Assisted HostContext pHostContext, IDocumentTypeServiceFactory pDocumentTypeServiceFactory,
                                           ILedgerTypeServiceFactory pLedgerTypeServiceFactory, IThirdPartTypeServiceFactory pThirdPartTypeServiceFactory,
                                           IDMSServiceFactory pDMSServiceFactory) {
        hostContext = pHostContext;
        documentTypeService = pDocumentTypeServiceFactory.create(pHostContext);
        ledgerTypeService = pLedgerTypeServiceFactory.create(pHostContext);
        thirdPartTypeService = pThirdPartTypeServiceFactory.create(pHostContext);
        dmsServiceFactory = pDMSServiceFactory;
    }

    @Override
    public DocumentTypeContainer exportDocumentType(ObjectId pDocumentTypeID) {
        DocumentType documentType = pDocumentTypeID == null ? null : documentTypeService.getByID(pDocumentTypeID.toHexString());
        if (documentType == null) {
            return null;
        }
        DocumentTypeContainer container = new DocumentTypeContainer();
        container.setDocumentType(documentType);
        for (LedgerType ledgerType : ledgerTypeService.getAll()) {
            if (ledgerType.getIdString().equals(documentType.getLedgerType())) {
                container.setLedgerType(ledgerType);
            }
        }
        container.setThirdPartTypes(thirdPartTypeService.getThirdPartTypes(new String[]{documentType.getIdString()}));
        return container;
    }

    @Override
    public void importDocumentType(DocumentTypeContainer pContainer, OBUser pUser, String pSessionID, DMSTypeBind pDMSTypeBind, List<String> pBuyerIDs)
            throws OBException {
        if (pContainer == null || pContainer.getDocumentType() == null || pContainer.getDocumentType().getName() == null) {
            throw new OBException("No document type to import");
        }
        DocumentType imported = pContainer.getDocumentType();
        if (pContainer.getLedgerType() != null) {
            LedgerType ledgerType = sameName(ledgerTypeService.getAll(), pContainer.getLedgerType(), LedgerType::getName);
            if (ledgerType == null) {
                ledgerType = pContainer.getLedgerType();
                ledgerType.setId(null);
                ledgerTypeService.save(ledgerType, pUser);
            }
            imported.setLedgerType(ledgerType.getIdString());
        } else {
            imported.setLedgerType(null);
        }
        List<String> thirdPartTypeIDs = new ArrayList<>();
        for (ThirdPartType thirdPartType : pContainer.getThirdPartTypes()) {
            ThirdPartType existing = sameName(thirdPartTypeService.getAll(), thirdPartType, ThirdPartType::getName);
            if (existing == null) {
                thirdPartType.setId(null);
                thirdPartTypeService.save(thirdPartType, pUser);
                existing = thirdPartType;
            }
            thirdPartTypeIDs.add(existing.getIdString());
        }
        imported.setThirdPartTypes(thirdPartTypeIDs);
        DocumentType existing = sameName(documentTypeService.getAll(), imported, DocumentType::getName);
        imported.setId(existing == null ? null : existing.getId());
        documentTypeService.save(imported, pUser);

        if (pDMSTypeBind != null) {
            IDMSService dmsService = dmsServiceFactory.create(hostContext);
            DMSConfig dmsConfig = dmsService == null ? null : dmsService.getDBDMSConfig();
            if (dmsConfig == null) {
                throw new OBException("No DMS configuration to bind the DMS type to");
            }
            pDMSTypeBind.setDocTypeID(imported.getIdString());
            dmsConfig.addDmsType(pDMSTypeBind);
            dmsService.saveDMSConfig(dmsConfig, true);
        }
    }

    private static <T extends AOBObject> T sameName(Iterable<T> pAll, T pObject, Function<T, String> pName) {
        return Lists.newArrayList(pAll).stream().filter(o -> Objects.equals(pName.apply(o), pName.apply(pObject))).findFirst().orElse(null);
    }
}
