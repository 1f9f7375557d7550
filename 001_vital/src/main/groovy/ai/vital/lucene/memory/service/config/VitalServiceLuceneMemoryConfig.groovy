package ai.vital.lucene.memory.service.config

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig

/**
 * A Lucene index kept in memory: no settings of its own.
 */
class VitalServiceLuceneMemoryConfig extends VitalServiceConfig {

	private static final long serialVersionUID = 1L

	VitalServiceLuceneMemoryConfig() {
		this.endpointtype = EndpointType.LUCENEMEMORY
	}
}
