/*
 * Pairs an ok or error status with an optional message. toString gives the status alone or 'status
 * - message'; for example, withError('x') prints 'error - x'.
 */
package ai.vital.vitalservice

/**
 * Outcome of a service call: ok or error, with an optional message.
 */
class VitalStatus implements Serializable {

	private static final long serialVersionUID = 1L

	enum Status { ok, error }

	public static final VitalStatus OK = new VitalStatus(status: Status.ok)

	Status status

	String message

	static VitalStatus withOK() {
		return new VitalStatus(status: Status.ok)
	}

	static VitalStatus withOKMessage(String message) {
		return new VitalStatus(status: Status.ok, message: message)
	}

	static VitalStatus withError(String message) {
		return new VitalStatus(status: Status.error, message: message)
	}

	String toString() {
		// An empty or null message counts as absent, by Groovy truth.
		return "${status}${message ? ' - ' + message : ''}"
	}
}
