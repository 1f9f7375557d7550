/*
 * Stand-in for the DynamoDB driver (outside code that can't be had here): it only carries the
 * clients and settings that VitalServiceDynamoDB.initDriver builds. The AWS clients are never called.
 */
package ai.vital.dydb

import ai.vital.dydb.s3.S3Config
import ai.vital.dydb.transactions.TransactionsConfig

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient
import com.amazonaws.services.s3.AmazonS3Client

class DynamoDBDriver {

	final AmazonDynamoDBClient dynamoDBClient

	final AmazonS3Client s3Client

	final S3Config s3Config

	final String tablesPrefix

	final TransactionsConfig transactionsConfig

	DynamoDBDriver(AmazonDynamoDBClient dynamoDBClient, AmazonS3Client s3Client, S3Config s3Config, String tablesPrefix, TransactionsConfig transactionsConfig) {
		this.dynamoDBClient = dynamoDBClient
		this.s3Client = s3Client
		this.s3Config = s3Config
		this.tablesPrefix = tablesPrefix
		this.transactionsConfig = transactionsConfig
	}
}
