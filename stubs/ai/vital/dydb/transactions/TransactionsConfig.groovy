/* Stand-in for the DynamoDB driver's transaction settings (outside code). */
package ai.vital.dydb.transactions

class TransactionsConfig {
	boolean txEnabled
}
