/*
 * Stand-ins for the VitalSigns property classes (outside code): each class is the key under which
 * a GraphObject keeps one property value.
 */
package ai.vital.vitalsigns.model.properties

class Property_hasAccessKey {}
class Property_hasAppID {}
class Property_hasBody {}
class Property_hasCatalogName {}
class Property_hasDbType {}
class Property_hasDefaultSegmentName {}
class Property_hasEndpointURL {}
class Property_hasGraphQueries {}
class Property_hasKey {}
class Property_hasName {}
class Property_hasOrganizationID {}
class Property_hasPassword {}
class Property_hasPoolInitialSize {}
class Property_hasPoolMaxTotal {}
class Property_hasReadCapacity {}
class Property_hasRegion {}
class Property_hasRepositoryName {}
class Property_hasRootPath {}
class Property_hasS3AccessKey {}
class Property_hasS3BasePath {}
class Property_hasS3Bucket {}
class Property_hasS3EndpointURL {}
class Property_hasS3Region {}
class Property_hasS3SecretKey {}
class Property_hasSecretKey {}
class Property_hasSegmentID {}
class Property_hasSelectQueries {}
class Property_hasServerURL {}
class Property_hasTablesPrefix {}
class Property_hasTransactionID {}
class Property_hasUriGenerationStrategy {}
class Property_hasUsername {}
class Property_hasWriteCapacity {}
class Property_isLocalEndpoint {}
class Property_isPrimary {}
class Property_isReadOnly {}
class Property_isS3LocalEndpoint {}
