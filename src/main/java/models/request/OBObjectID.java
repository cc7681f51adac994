package models.request;

import org.bson.types.ObjectId;
import play.mvc.PathBindable;

/** An object id taken from a route path segment. */
public class OBObjectID implements PathBindable<OBObjectID> {

    private String id;

    public String getId() {
        return id;
    }

    /** The id as an ObjectId, or null when it is not a valid hex id. */
    public ObjectId getObjectId() {
        return id != null && ObjectId.isValid(id) ? new ObjectId(id) : null;
    }

    @Override
    public OBObjectID bind(String pKey, String pTxt) {
        id = pTxt;
        return this;
    }

    @Override
    public String unbind(String pKey) {
        return id;
    }

    @Override
    public String javascriptUnbind() {
        return null;
    }
}
