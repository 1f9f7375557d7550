package ai.vital.vitalservice.exception

class VitalServiceException extends Exception {

	private static final long serialVersionUID = 1L

	VitalServiceException(String message) {
		super(message)
	}

	VitalServiceException(Throwable cause) {
		super(cause)
	}
}

/** Thrown by a backend that does not support the called operation. */
class VitalServiceUnimplementedException extends VitalServiceException {

	private static final long serialVersionUID = 1L

	VitalServiceUnimplementedException(String message) {
		super(message)
	}
}
