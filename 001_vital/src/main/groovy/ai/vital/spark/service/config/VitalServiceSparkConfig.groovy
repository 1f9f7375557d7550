/*
 * Holds the URL of a remote Vital Spark server; the constructor stamps EndpointType.VITALSPARK.
 */
package ai.vital.spark.service.config

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig

/**
 * Settings of a remote Vital Spark server.
 */
class VitalServiceSparkConfig extends VitalServiceConfig {

	private static final long serialVersionUID = 1L

	/**
	 * Declared public, so Groovy makes it a plain field rather than a property.
	 */
	public String endpointURL

	VitalServiceSparkConfig() {
		this.endpointtype = EndpointType.VITALSPARK
	}
}
