/*
 * Base of the stored model objects: it carries the MongoDB ObjectId shared by all of them. When
 * read as JSON, properties with no matching member are ignored.
 */
package com.drarotro.easycapture.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import org.bson.types.ObjectId;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AOBObject {

    /**
     * Serialized through toString, so the JSON shows the id as its hex string rather than as a
     * nested object.
     */
    @JsonSerialize(using = ToStringSerializer.class)
    private ObjectId id;

    public ObjectId getId() {
        return id;
    }

    public void setId(ObjectId pId) {
        id = pId;
    }

    @JsonIgnore
    public String getIdString() {
        // Returns null while the object has no id yet, for example before its first save.
        return id == null ? null : id.toHexString();
    }
}
