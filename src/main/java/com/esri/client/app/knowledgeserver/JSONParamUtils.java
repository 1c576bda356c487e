package com.esri.client.app.knowledgeserver;

import org.json.JSONObject;

import org.json.JSONArray;

/**
 * A utility to process JSON parameters
 *
 */
public final class JSONParamUtils {

    // prefix for entity type graph properties
    private static final String ENTITY_TYPE_PREFIX = "et_";

    // prefix for relationship type graph properties
    private static final String RELATIONSHIP_TYPE_PREFIX = "rt_";

    // private constructor
    private JSONParamUtils() {
    }

    
    
    /**
     * Sanitizes the Create Replica request
     * Removes various unused request parameters and transform into appropriate request parameters.
     * @param params the request parameters
     * @return JSONObject
     */
    static JSONObject sanitizeCreateReplicaRequest(JSONObject params) {
        // A new object is built, so only the keys copied below reach the output and every other
        // key in params is dropped.
        JSONObject sanitizedParams = new JSONObject();

        if (params.has("requestedReplicaName")) {
            sanitizedParams.put("requestedReplicaName", params.getString("requestedReplicaName"));
        }

        if (params.has("replicaId")) {
            sanitizedParams.put("replicaId", params.getString("replicaId"));
        }

        if (params.has("replicaDefinition")) {
            String replicaDefinition = params.getString("replicaDefinition");
            // A referenceReplica block is written only when both the definition is
            // "referenceReplica" and referenceReplicaId is present. Any other definition value, or
            // a missing id, adds no definition at all.
            if (replicaDefinition.equals("referenceReplica") && params.has("referenceReplicaId")) {
                JSONObject referenceReplica = new JSONObject().put("referenceReplicaId",
                        params.getString("referenceReplicaId"));
                sanitizedParams.put("referenceReplica", referenceReplica);
            } else if (replicaDefinition.equals("replicaFilters")) {
                JSONObject staticDefinition = new JSONObject();
                JSONObject replicaFilters = new JSONObject();

                if (params.has("spatialFilter")) {
                    replicaFilters.put("spatialFilter", params.getString("spatialFilter"));
                }

                JSONArray entityTypes = new JSONArray();
                // Each entity type is found through its typeName key. For example, "et_3_typeName"
                // splits into ["et", "3", "typeName"] and gives id 3, whose other "et_3_" fields
                // are then gathered. A type with no typeName key is never emitted. If the segment
                // after the prefix is not a number, parseLong throws NumberFormatException.
                params.keySet().stream()
                        .filter(key -> key.startsWith(ENTITY_TYPE_PREFIX) && key.endsWith("typeName"))
                        .forEach(key -> {
                            String[] keyParts = key.split("_");
                            long id = Long.parseLong(keyParts[1]);
                            entityTypes.put(new JSONObject()
                                    .put("entityTypeReplicaDefinition", serializeEntityType(params, id)));
                        });
                // entityTypes is always present, as an empty array when no matching key exists.
                // Its order follows keySet iteration.
                staticDefinition.put("entityTypes", entityTypes);

                JSONArray relationshipTypes = new JSONArray();
                // This is the same scan as for entity types, using the "rt_" prefix. For example,
                // "rt_7_typeName" gives id 7.
                params.keySet().stream()
                        .filter(key -> key.startsWith(RELATIONSHIP_TYPE_PREFIX) && key.endsWith("typeName"))
                        .forEach(key -> {
                            String[] keyParts = key.split("_");
                            long id = Long.parseLong(keyParts[1]);
                            relationshipTypes.put(new JSONObject()
                                    .put("relationshipTypeReplicaDefinition", serializeRelationshipType(params, id)));
                        });
                // relationshipTypes is always present, even when empty.
                staticDefinition.put("relationshipTypes", relationshipTypes);

                replicaFilters.put("staticDefinition", staticDefinition);
                sanitizedParams.put("replicaFilters", replicaFilters);
            }
        }

        if (params.has("syncDirection")) {
            sanitizedParams.put("syncDirection", params.getString("syncDirection"));
        }

        if (params.has("dataFormat")) {
            sanitizedParams.put("dataFormat", params.getString("dataFormat"));
        }

        if (params.has("async")) {
            sanitizedParams.put("async", params.getBoolean("async"));
        }

        return sanitizedParams;
    }

    /**
     * Transforms entity type data received in a form into an entity type definition for a create replica request
     * @param params, form parameters
     * @param id, id of the entity type, part of the form parameter name
     * @return JSONObject, entity type definition
     */
    private static JSONObject serializeEntityType(JSONObject params, long id) {
        JSONObject entityType = new JSONObject();
        // The prefix includes the id and a trailing underscore. For id 3 it is "et_3_", so keys
        // such as "et_3_includeProvenance" are read.
        String prefix = ENTITY_TYPE_PREFIX + id + "_";

        String entityTypeNameKey = prefix + "typeName";
        if (params.has(entityTypeNameKey)) {
            entityType.put("typeName", params.getString(entityTypeNameKey));
        }

        // Only entity types get documentOptions. Relationship types skip this step.
        entityType.put("documentOptions", serializeDocumentOptions(prefix, params, id));

        // Adds the fields shared with relationship types onto this same object and returns it.
        return serializeNamedType(prefix, params, entityType);
    }

    /**
     * Transforms relationship type data received in a form into a relationship type definition for a create replica request
     * @param params, form parameters
     * @param id, id of the relationship type, part of the form parameter name
     * @return JSONObject, relationship type definition
     */
    private static JSONObject serializeRelationshipType(JSONObject params, long id) {
        JSONObject relationshipType = new JSONObject();
        String prefix = RELATIONSHIP_TYPE_PREFIX + id + "_";

        if (params.has(prefix + "typeName")) {
            relationshipType.put("typeName", params.getString(prefix + "typeName"));
        }

        return serializeNamedType(prefix, params, relationshipType);
    }

    /**
     * Transform named type data received in a form into a named type definition for a create replica request
     * @param prefix, parameter prefix identifying an entity or relationship
     * @param params, form parameters
     * @param namedType, the named type (entity or relationship) object
     * @return JSONObject, the entity or relationship type definition
     */
    private static JSONObject serializeNamedType(String prefix, JSONObject params, JSONObject namedType) {
        if (params.has(prefix + "openCypherWhereClause")) {
            namedType.put("openCypherWhereClause", params.getString(prefix + "openCypherWhereClause"));
        }

        // provenanceOptions is always set, as an empty object when neither flag key is present.
        namedType.put("provenanceOptions", serializeProvenanceOptions(prefix, params));

        if (params.has(prefix + "excludeSpatialFilter")) {
            namedType.put("excludeSpatialFilter", params.getBoolean(prefix + "excludeSpatialFilter"));
        }

        return namedType;
    }

    /**
     * Transforms provenance data received in a form into a provenance definition for a create replica request
     * @param prefix, parameter prefix identifying an entity or relationship
     * @param params, form parameters
     * @return JSONObject, provenance definition
     */
    private static JSONObject serializeProvenanceOptions(String prefix, JSONObject params) {
        JSONObject provenanceOptions = new JSONObject();

        if (params.has(prefix + "includeProvenance")) {
            provenanceOptions.put("includeProvenance", params.getBoolean(prefix + "includeProvenance"));
        }

        if (params.has(prefix + "includeSourceDocuments")) {
            provenanceOptions.put("includeSourceDocuments", params.getBoolean(prefix + "includeSourceDocuments"));
        }

        return provenanceOptions;
    }

    /**
     * Transforms connected doc data received in a form into a connected doc definition for a create replica request
     * @param prefix, parameter prefix identifying an entity or relationship
     * @param params, form parameters
     * @param id, id of the entity type, part of the form parameter name
     * @return JSONObject, connected docs definition
     */
    private static JSONObject serializeDocumentOptions(String prefix, JSONObject params, long id) {
        JSONObject documentOptions = new JSONObject();

        if (params.has(prefix + "includeConnectedDocuments")) {
            documentOptions.put("includeConnectedDocuments", params.getBoolean(prefix + "includeConnectedDocuments"));
        }

        // Document provenance reads a separate key family, "etDocs_<id>_", for example
        // "etDocs_3_includeProvenance". These keys do not start with "et_", so the typeName scan
        // never treats them as entity types.
        documentOptions.put("provenanceOptions", serializeProvenanceOptions("etDocs_" + id + "_", params));

        return documentOptions;
    }
}
