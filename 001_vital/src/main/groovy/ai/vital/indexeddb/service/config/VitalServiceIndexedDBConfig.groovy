package ai.vital.indexeddb.service.config

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig

/**
 * A database backend with an index backend in front of it; each query kind goes to one of them.
 */
class VitalServiceIndexedDBConfig extends VitalServiceConfig {

	private static final long serialVersionUID = 1L

	enum QueryTarget { database, index }

	VitalServiceConfig dbConfig

	VitalServiceConfig indexConfig

	QueryTarget selectQueries

	QueryTarget graphQueries

	VitalServiceIndexedDBConfig() {
		this.endpointtype = EndpointType.INDEXDB
	}
}
