/*
 * Moves document types between hosts as DocumentTypeContainer objects. Export gathers the type,
 * its default generic index template and the third-part types linked to it. Import stores every
 * part as a new record, in an order each step needs. Third-part types come first so their new ids
 * can be put on the type. The type comes next so its id can be put on the template, the per-buyer
 * template copies and the DMS binding.
 */
package com.drarotro.easycapture.core.services.document.importexport;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.part.ThirdPartType;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.IThirdPartTypeService;
import com.drarotro.easycapture.core.services.corporate.IThirdPartTypeServiceFactory;
import com.drarotro.easycapture.core.services.dms.IDMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentTypeService;
import com.drarotro.easycapture.core.services.document.IDocumentTypeServiceFactory;
import com.drarotro.easycapture.core.services.template.TemplateDao;
import com.drarotro.easycapture.core.template.DocumentType;
import com.drarotro.easycapture.core.template.DocumentTypeContainer;
import com.drarotro.easycapture.core.template.ITemplateLoader;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import org.bson.types.ObjectId;

import java.util.ArrayList;
import java.util.List;

public class DocumentTypeImportExportService implements IDocumentTypeImportExportService {
    private final HostContext hostContext;
    private final IDocumentTypeService documentTypeService;
    private final IThirdPartTypeService thirdPartTypeService;
    private final ITemplateLoader templateLoader;
    private final IDMSServiceFactory dmsServiceFactory;

    @Inject
    public DocumentTypeImportExportService(@Assisted HostContext pHostContext, IDocumentTypeServiceFactory pDocumentTypeServiceFactory,
                                           IThirdPartTypeServiceFactory pThirdPartTypeServiceFactory, ITemplateLoaderFactory pTemplateLoaderFactory,
                                           IDMSServiceFactory pDMSServiceFactory) {
        hostContext = pHostContext;
        documentTypeService = pDocumentTypeServiceFactory.create(pHostContext);
        thirdPartTypeService = pThirdPartTypeServiceFactory.create(pHostContext);
        templateLoader = pTemplateLoaderFactory.create(pHostContext);
        dmsServiceFactory = pDMSServiceFactory;
    }

    @Override
    public DocumentTypeContainer exportDocumentType(ObjectId pDocumentTypeID) {
        // A null id and an id matching no type both give null.
        DocumentType documentType = pDocumentTypeID == null ? null : documentTypeService.getByID(pDocumentTypeID.toHexString());
        if (documentType == null) {
            return null;
        }
        DocumentTypeContainer container = new DocumentTypeContainer();
        container.setDocumentType(documentType);
        container.setTemplate(templateLoader.loadDefaultIndexesGenericTemplateByType(documentType.getIdString()));
        container.setThirdPartTypes(thirdPartTypeService.getThirdPartTypes(new String[]{documentType.getIdString()}));
        return container;
    }

    @Override
    public void importDocumentType(DocumentTypeContainer pContainer, OBUser pUser, String pSessionID, DMSTypeBind pDMSTypeBind, List<String> pBuyerIDs)
            throws OBException {
        // Checked before anything is written, so a container without a named type stores nothing.
        if (pContainer == null || pContainer.getDocumentType() == null || pContainer.getDocumentType().getName() == null) {
            throw new OBException("No document type to import");
        }
        DocumentType imported = pContainer.getDocumentType();
        List<String> thirdPartTypeIDs = new ArrayList<>();
        // Each third-part type has its id cleared before save and read after it; the ids collected
        // this way replace whatever list of ids the imported type carried.
        for (ThirdPartType thirdPartType : pContainer.getThirdPartTypes()) {
            thirdPartType.setId(null);
            thirdPartTypeService.save(thirdPartType, pUser);
            thirdPartTypeIDs.add(thirdPartType.getIdString());
        }
        imported.setThirdPartTypes(thirdPartTypeIDs);
        // With its id cleared the type is logged as added by DocumentTypeService.save, and the id
        // it holds afterwards links the template and the DMS binding.
        imported.setId(null);
        documentTypeService.save(imported, pUser);

        Template template = pContainer.getTemplate();
        // Without a template the buyer list is not read and no copies are made.
        if (template != null) {
            template.setId(null);
            template.setDocumentType(imported.getIdString());
            templateLoader.createIndexTemplate(template);
            // Besides the generic template, one copy is saved per buyer id, each naming only that
            // buyer; two buyer ids give three stored templates.
            for (String buyerID : pBuyerIDs) {
                Template copy = template.copy();
                copy.setBuyerIDs(new ArrayList<>(List.of(buyerID)));
                new TemplateDao(hostContext).save(copy);
            }
        }
        // The binding is optional; when one is given and this host has no DMS configuration, the
        // exception comes after the type, third-part types and templates are already stored, and
        // they remain.
        if (pDMSTypeBind != null) {
            IDMSService dmsService = dmsServiceFactory.create(hostContext);
            DMSConfig dmsConfig = dmsService.getDBDMSConfig();
            if (dmsConfig == null) {
                throw new OBException("No DMS configuration to bind the DMS type to");
            }
            pDMSTypeBind.setDocTypeID(imported.getIdString());
            dmsConfig.addDmsType(pDMSTypeBind);
            dmsService.saveDMSConfig(dmsConfig, true);
        }
    }
}
