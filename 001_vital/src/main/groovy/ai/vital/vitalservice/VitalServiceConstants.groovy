package ai.vital.vitalservice

import ai.vital.vitalsigns.model.VitalTransaction

class VitalServiceConstants {

	/** Passed where a call runs outside any transaction: it carries no transaction ID. */
	public static final VitalTransaction NO_TRANSACTION = new VitalTransaction()
}
