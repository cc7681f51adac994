/*
 * Turns one JSON object into an IndexUpdateMessage. It reads the whole object as a tree, binds
 * "indexUpdateMessageKey" to IndexUpdateMessageKey and takes "indexUpdateId" as text. It then uses
 * the key to pick the class that "value" is bound to, and builds the message from those three
 * parts. Keys without their own case fall back to plain Object binding. Each call builds a new
 * ObjectMapper, so the nested reads use Jackson's default settings and not the configuration of
 * the mapper that invoked this deserializer.
 */
package controllers.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.detector.Detector;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;
import com.drarotro.easycapture.core.business.document.builder.rules.detector.DetectorRule;
import com.drarotro.easycapture.core.business.document.builder.sorter.ArticleDirection;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodTransport;
import com.drarotro.easycapture.core.business.document.builder.transcoder.override.DYNAMIC_LINK_TYPE;
import com.drarotro.easycapture.core.business.document.builder.type.DisplayState;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessage;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessageKey;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;
import com.drarotro.easycapture.core.template.CustomType;
import com.drarotro.easycapture.core.template.Template;

import java.io.IOException;

/**
 * Receives the handled class through its constructor and passes it to StdDeserializer, as
 * Jackson's base class requires.
 */
public class UpdateIndexMessageDeserializer extends StdDeserializer<IndexUpdateMessage> {

    public UpdateIndexMessageDeserializer(Class<IndexUpdateMessage> t) {
        super(t);
    }

    @Override
    public IndexUpdateMessage deserialize(JsonParser jp, DeserializationContext ctx) throws IOException {
        // A null parser yields a null message instead of an exception.
        if (jp == null) {
            return null;
        }
        // This local mapper only binds the key and the value. Any modules or features registered
        // on the calling mapper are not applied here.
        ObjectMapper mapper = new ObjectMapper();
        // The whole object is read into a tree first because the key must be known before the
        // value's target type can be chosen, whatever the field order in the input.
        JsonNode jsonNode = jp.readValueAsTree();

        ObjectReader r = mapper.reader().forType(IndexUpdateMessageKey.class);
        // If the key field is absent, the switch below runs on a null enum, which throws
        // NullPointerException in Java.
        IndexUpdateMessageKey messageKey = r.readValue(jsonNode.get("indexUpdateMessageKey"));
        // JsonNode.get returns null for a missing field, so a message without "indexUpdateId"
        // fails here with NullPointerException.
        String indexID = jsonNode.get("indexUpdateId").asText();

        // Parse value as object based on message type
        switch (messageKey) {
            // For example,
            // {"indexUpdateMessageKey":"ADD_REGEX","indexUpdateId":"i1","value":{...}} reaches
            // this case, and its value is bound as an AOBRegex. Adding and removing a regex share
            // that payload type.
            case ADD_REGEX:
            case REMOVE_REGEX:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(AOBRegex.class).readValue(jsonNode.get("value"))
                );
            // Both keys carry a complete index extractor as the payload.
            case OVERRIDE_ALL:
            case ADD_INDEX:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(DocIndexExtractor.class).readValue(jsonNode.get("value"))
                );
            // All three rule keys share the ARuleIndex payload, so a new rule key can be listed
            // here if its value has the same shape.
            case ADD_RULE:
            case REMOVE_RULE:
            case CHANGE_DEFAULT_RULE:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(ARuleIndex.class).readValue(jsonNode.get("value"))
                );
            // Adding and removing a transcoding both carry a TranscodTransport.
            case ADD_TRANSCOD:
            case REMOVE_TRANSCOD:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(TranscodTransport.class).readValue(jsonNode.get("value"))
                );
            case EDIT_DETECTOR:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(Detector.class).readValue(jsonNode.get("value"))
                );
            // Both template rule changes carry a single DetectorRule.
            case TEMPLATE_SPLIT_RULE_CHANGE:
            case TEMPLATE_DELETE_RULE_CHANGE:
                return new IndexUpdateMessage(
                  messageKey,
                  indexID,
                  mapper.reader().forType(DetectorRule.class).readValue(jsonNode.get("value"))
                );
            // The payload is the nested LIMIT_POSITION type declared inside DocIndexExtractorImpl.
            case CHANGE_LIMIT_POSITION:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(DocIndexExtractorImpl.LIMIT_POSITION.class).readValue(jsonNode.get("value"))
                );
            case CHANGE_OUTPUT_TYPE:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(DocIndexType.class).readValue(jsonNode.get("value"))
                );
            case CHANGE_ARTICLE_DIRECTION:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(ArticleDirection.class).readValue(jsonNode.get("value"))
                );
            case CHANGE_TRANSCOD_DYNAMIC_MEANING:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(Meaning.class).readValue(jsonNode.get("value"))
                );
            case CHANGE_TRANSCOD_DYNAMIC_TYPE:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(DYNAMIC_LINK_TYPE.class).readValue(jsonNode.get("value"))
                );
            case CHANGE_DISPLAY_TYPE:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(DisplayState.class).readValue(jsonNode.get("value"))
                );
            // This is the only case whose value is a JSON array; it becomes an ITemplateKeyword
            // array and not a List.
            case TEMPLATE_KEYWORD_CHANGE:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(ITemplateKeyword[].class).readValue(jsonNode.get("value"))
                );
            case TEMPLATE_CUSTOMTYPE:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(CustomType.class).readValue(jsonNode.get("value"))
                );
            // Replaces a whole template, so the value is bound as a complete Template.
            case TEMPLATE_OVERRIDE_ALL:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(Template.class).readValue(jsonNode.get("value"))
                );

            // Keys without their own case get Jackson's untyped result (maps, lists, strings,
            // numbers). Code that reads the value must not expect a domain type for such keys.
            default:
                return new IndexUpdateMessage(
                        messageKey,
                        indexID,
                        mapper.reader().forType(Object.class).readValue(jsonNode.get("value"))
                );


        }



    }
}
