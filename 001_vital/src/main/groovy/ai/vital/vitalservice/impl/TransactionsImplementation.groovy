/*
 * Tracks the open transactions of one service instance in a synchronized map keyed by transaction
 * URI. add registers a transaction, find looks it up and throws when it is absent, and remove
 * looks it up and then drops it. Ending a transaction twice therefore fails with the not-found
 * error.
 */
package ai.vital.vitalservice.impl

import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalsigns.model.VitalTransaction
import ai.vital.vitalsigns.model.properties.Property_hasTransactionID

/**
 * The open transactions of one service instance, by transaction URI.
 */
class TransactionsImplementation {

	static class TransactionWrapper {

		VitalTransaction transaction

		/** The ID the backend gave the transaction when it was created. */
		String getID() {
			return (String) transaction.getRaw(Property_hasTransactionID)
		}
	}

	/**
	 * Adding a transaction whose URI is already registered replaces the earlier wrapper.
	 */
	private final Map<String, TransactionWrapper> open = Collections.synchronizedMap(new LinkedHashMap<String, TransactionWrapper>())

	TransactionWrapper add(VitalTransaction transaction) {
		TransactionWrapper w = new TransactionWrapper(transaction: transaction)
		open.put(transaction.URI, w)
		return w
	}

	TransactionWrapper find(VitalTransaction transaction) throws VitalServiceException {
		TransactionWrapper w = open.get(transaction.URI)
		if(w == null) throw new VitalServiceException("Transaction not found or already ended: ${transaction.URI}")
		return w
	}

	TransactionWrapper remove(VitalTransaction transaction) throws VitalServiceException {
		TransactionWrapper w = find(transaction)
		open.remove(transaction.URI)
		return w
	}
}
