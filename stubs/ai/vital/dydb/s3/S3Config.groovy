/* Stand-in for the DynamoDB driver's S3 settings (outside code). */
package ai.vital.dydb.s3

class S3Config {
	String bucket
	String root
	Boolean fakes3
}
