/*
 * Stored capture document holding its file name, buyer, type, OCR-like text, rendered pages and
 * index values. It also tracks its workflow state, edit lock and trash status, plus its outputs.
 * DocumentBeanDao queries and updates these fields by their names ("state", "locked",
 * "userEditingID", "inTrash", "rpage", "buyer.id"), so renaming a field changes the stored schema.
 */
package com.drarotro.easycapture.core.model.bean;

import com.drarotro.easycapture.core.model.AOBObject;
import com.drarotro.easycapture.core.model.part.Buyer;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A captured document (collection "documents"); its files live in dataFolder/documents/id. */
public class DocumentBean extends AOBObject {
    private String fileName;
    /**
     * Set when the object is constructed; deserialization may overwrite it through the setter.
     */
    private Date creationDate = new Date();
    /**
     * New documents start in TO_INTERPRET.
     */
    private DocumentState state = DocumentState.TO_INTERPRET;
    /**
     * Stays null until changeState or setStateDate sets it.
     */
    private Date stateDate;
    private Buyer buyer;
    private String documentType;
    private String text;
    /**
     * saveWithoutRpage never writes this list, so the stored copy can differ from the one in
     * memory.
     */
    private List<String> rpage = new ArrayList<>();
    /**
     * A LinkedHashMap keeps the indexes in insertion order.
     */
    private Map<String, Object> indexes = new LinkedHashMap<>();
    /**
     * The lock flag and the three editing fields below are all cleared together by
     * DocumentBeanDao.unlock.
     */
    private boolean locked;
    private String userEditingID;
    private String userEditingIDUser;
    private String userEditingName;
    /**
     * Trashed documents are left out of getDocumentOnReinterpretation.
     */
    private boolean inTrash;
    /** When the document went to the trash, epoch millis. */
    private Long trashDate;
    /**
     * Starts as an empty DocumentOutputs, never null unless set so.
     */
    private DocumentOutputs documentOutputs = new DocumentOutputs();

    /**
     * Use this instead of setState whenever the state-change time matters, because setState leaves
     * stateDate untouched.
     */
    public void changeState(DocumentState pState) {
        state = pState;
        stateDate = new Date();
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String pFileName) {
        fileName = pFileName;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date pCreationDate) {
        creationDate = pCreationDate;
    }

    public DocumentState getState() {
        return state;
    }

    public void setState(DocumentState pState) {
        state = pState;
    }

    public Date getStateDate() {
        return stateDate;
    }

    public void setStateDate(Date pStateDate) {
        stateDate = pStateDate;
    }

    public Buyer getBuyer() {
        return buyer;
    }

    public void setBuyer(Buyer pBuyer) {
        buyer = pBuyer;
    }

    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String pDocumentType) {
        documentType = pDocumentType;
    }

    public String getText() {
        return text;
    }

    public void setText(String pText) {
        text = pText;
    }

    public List<String> getRpage() {
        return rpage;
    }

    public void setRpage(List<String> pRpage) {
        rpage = pRpage;
    }

    public Map<String, Object> getIndexes() {
        return indexes;
    }

    public void setIndexes(Map<String, Object> pIndexes) {
        indexes = pIndexes;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean pLocked) {
        locked = pLocked;
    }

    public String getUserEditingID() {
        return userEditingID;
    }

    public void setUserEditingID(String pUserEditingID) {
        userEditingID = pUserEditingID;
    }

    public String getUserEditingIDUser() {
        return userEditingIDUser;
    }

    public void setUserEditingIDUser(String pUserEditingIDUser) {
        userEditingIDUser = pUserEditingIDUser;
    }

    public String getUserEditingName() {
        return userEditingName;
    }

    public void setUserEditingName(String pUserEditingName) {
        userEditingName = pUserEditingName;
    }

    public boolean isInTrash() {
        return inTrash;
    }

    public void setInTrash(boolean pInTrash) {
        inTrash = pInTrash;
    }

    public Long getTrashDate() {
        return trashDate;
    }

    public void setTrashDate(Long pTrashDate) {
        trashDate = pTrashDate;
    }

    public DocumentOutputs getDocumentOutputs() {
        return documentOutputs;
    }

    public void setDocumentOutputs(DocumentOutputs pDocumentOutputs) {
        documentOutputs = pDocumentOutputs;
    }
}
