/* Stand-in for the DynamoDB service's checked exception (outside code). */
package ai.vital.service.dynamodb

class DynamoDBException extends Exception {

	DynamoDBException(String message) {
		super(message)
	}

	DynamoDBException(Throwable cause) {
		super(cause)
	}
}
