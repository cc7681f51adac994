/*
 * Carries one comment read from or sent to the DMS as JSON, with its text, author, task and date
 * in plain fields; JSON properties this class lacks are skipped on reading instead of failing.
 */
package com.drarotro.easycapture.core.model.output.dms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** A comment on a DMS document; an id of 0 marks a comment not yet on the DMS. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DMSComment {

    /**
     * A primitive int, so JSON that lacks "id" leaves it at 0, the same value that marks an unsent
     * comment.
     */
    private int id;
    private String text;
    private String idAuthor;
    private String author;
    private String idTask;
    private Date date;

    public int getId() {
        return id;
    }

    public void setId(int pId) {
        id = pId;
    }

    public String getText() {
        return text;
    }

    public void setText(String pText) {
        text = pText;
    }

    public String getIdAuthor() {
        return idAuthor;
    }

    public void setIdAuthor(String pIdAuthor) {
        idAuthor = pIdAuthor;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String pAuthor) {
        author = pAuthor;
    }

    public String getIdTask() {
        return idTask;
    }

    public void setIdTask(String pIdTask) {
        idTask = pIdTask;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date pDate) {
        date = pDate;
    }
}
