/* Stand-in for the service of the indexed database backend (a database behind an index), which can't be had here: an in-memory store. */
package ai.vital.indexeddb.service

import ai.vital.mock.service.InMemoryVitalService
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization

class VitalServiceIndexedDB extends InMemoryVitalService {

	VitalServiceIndexedDB(FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		super(EndpointType.INDEXDB, flumeService, lock, organization, app)
	}

	static VitalServiceIndexedDB create(VitalServiceConfig config, FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		return new VitalServiceIndexedDB(flumeService, lock, organization, app)
	}
}
