package com.drarotro.easycapture.core.services.input.dms;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSDocument;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.dms.DMSService;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.dms.OBDMSException;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DMSAbsorptionService implements IDMSAbsorptionService {

    private static final OBLogger LOGGER = new OBLogger(DMSAbsorptionService.class);

    private final HostContext hostContext;
    private final DMSService dmsService;
    private final DocumentBeanDaoFactory documentBeanDaoFactory;
    private final IBuyerServiceFactory buyerServiceFactory;

    @Inject
    public DMSAbsorptionService(@Assisted HostContext pHostContext, IDMSServiceFactory pDMSServiceFactory,
                                DocumentBeanDaoFactory pDocumentBeanDaoFactory, IBuyerServiceFactory pBuyerServiceFactory) {
        hostContext = pHostContext;
        // The cast throws ClassCastException if the factory returns another IDMSService
        // implementation.
        dmsService = (DMSService) pDMSServiceFactory.create(pHostContext);
        documentBeanDaoFactory = pDocumentBeanDaoFactory;
        buyerServiceFactory = pBuyerServiceFactory;
    }

    private List<DMSDocument> documentsOf(DMSFolderInputWay pInputWay) throws OBDMSException {
        return dmsService.getContentOfDMSFolder(new DMSFolder(pInputWay.getIdFolder())).stream()
                .filter(i -> i instanceof DMSDocument).map(i -> (DMSDocument) i).collect(Collectors.toList());
    }

    @Override
    public Map<DMSFolderInputWay, Integer> getNBDocumentsToAbsorb(String pIdBuyer) {
        // Ways keep the order of the configuration; with no configuration the map is empty.
        Map<DMSFolderInputWay, Integer> counts = new LinkedHashMap<>();
        DMSConfig config = dmsService.getDBDMSConfig();
        if (config == null) {
            return counts;
        }
        for (DMSFolderInputWay way : config.getInputs()) {
            // A null buyer id counts every way; otherwise only the ways of that buyer are counted.
            if (pIdBuyer == null || pIdBuyer.equals(way.getBuyerID())) {
                try {
                    counts.put(way, documentsOf(way).size());
                } catch (OBDMSException e) {
                    LOGGER.warn(hostContext, "DMS input folder " + way.getIdFolder() + " not read", e);
                    counts.put(way, 0);
                }
            }
        }
        return counts;
    }

    @Override
    public List<DocumentBean> absorb(DMSFolderInputWay pInputWay) {
        List<DocumentBean> absorbed = new ArrayList<>();
        DocumentBeanDao dao = documentBeanDaoFactory.create(hostContext);
        try {
            for (DMSItem item : documentsOf(pInputWay)) {
                // URL-encoding keeps the id in one path segment: a space becomes '+' and '/'
                // becomes %2F.
                String path = "/documents/" + URLEncoder.encode(item.getIDDMS(), StandardCharsets.UTF_8);
                HttpResponse<byte[]> content = dmsService.send("GET", path + "/content", null);
                // A non-200 answer aborts the rest of the folder; items not reached stay in the
                // DMS.
                if (content.statusCode() != 200) {
                    throw new OBDMSException("DMS answered " + content.statusCode() + " for the content of " + item.getIDDMS());
                }
                DocumentBean doc = new DocumentBean();
                doc.setFileName(item.getName());
                doc.setBuyer(buyerServiceFactory.create(hostContext).getBuyerByID(pInputWay.getBuyerID()));
                // Saved first; the id it then holds names the folder.
                dao.save(doc);
                File folder = new File(new File(hostContext.getDataFolder(), "documents"), doc.getIdString());
                Files.createDirectories(folder.toPath());
                Files.write(new File(folder, doc.getFileName()).toPath(), content.body());
                // Runs only once the file is on disk, so a failure before this point leaves the
                // item in the DMS.
                dmsService.send("DELETE", "/items/" + URLEncoder.encode(item.getIDDMS(), StandardCharsets.UTF_8), null);
                absorbed.add(doc);
            }
        } catch (OBDMSException | IOException e) {
            // An item that fails after its bean was saved is left out of the returned list.
            LOGGER.error(hostContext, "DMS input folder " + pInputWay.getIdFolder() + " not absorbed", e);
        }
        return absorbed;
    }
}
