/*
 * Holds DynamoDB credentials, region, endpoint and table prefix, plus a matching set for the S3
 * bucket; the constructor stamps EndpointType.DYNAMODB.
 */
package ai.vital.dynamodb.service.config

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig

/**
 * Settings of the DynamoDB tables and the S3 bucket beside them.
 */
class VitalServiceDynamoDBConfig extends VitalServiceConfig {

	private static final long serialVersionUID = 1L

	String accessKey

	String secretKey

	String region

	/**
	 * Defaults to false rather than null, as does s3LocalEndpoint.
	 */
	Boolean localEndpoint = false

	String endpointURL

	String tablesPrefix

	String s3AccessKey

	String s3SecretKey

	String s3Region

	String s3Bucket

	String s3BasePath

	Boolean s3LocalEndpoint = false

	String s3EndpointURL

	VitalServiceDynamoDBConfig() {
		this.endpointtype = EndpointType.DYNAMODB
	}
}
