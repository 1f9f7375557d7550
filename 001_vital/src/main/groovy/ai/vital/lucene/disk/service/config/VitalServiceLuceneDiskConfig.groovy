package ai.vital.lucene.disk.service.config

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig

/**
 * Settings of a Lucene index kept on disk.
 */
class VitalServiceLuceneDiskConfig extends VitalServiceConfig {

	private static final long serialVersionUID = 1L

	String rootPath

	VitalServiceLuceneDiskConfig() {
		this.endpointtype = EndpointType.LUCENEDISK
	}
}
