/*
 * Holds the server, credential, catalog, repository and pool settings of an AllegroGraph endpoint;
 * the constructor stamps EndpointType.ALLEGROGRAPH.
 */
package ai.vital.allegrograph.service.config

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig

/**
 * Settings of an AllegroGraph server repository.
 */
class VitalServiceAllegrographConfig extends VitalServiceConfig {

	private static final long serialVersionUID = 1L

	String serverURL

	String username

	String password

	String catalogName

	String repositoryName

	/**
	 * Boxed, so it stays null until set.
	 */
	Integer poolMaxTotal

	VitalServiceAllegrographConfig() {
		this.endpointtype = EndpointType.ALLEGROGRAPH
	}
}
