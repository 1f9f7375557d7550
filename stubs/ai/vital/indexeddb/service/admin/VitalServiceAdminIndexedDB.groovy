/* Stand-in for the admin of the indexed database backend (a database behind an index), which can't be had here: an in-memory store. */
package ai.vital.indexeddb.service.admin

import ai.vital.mock.service.InMemoryVitalServiceAdmin
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalOrganization

class VitalServiceAdminIndexedDB extends InMemoryVitalServiceAdmin {

	VitalServiceAdminIndexedDB(Lock lock, VitalOrganization organization) {
		super(EndpointType.INDEXDB, lock, organization)
	}

	static VitalServiceAdminIndexedDB create(VitalServiceConfig config, FlumeService flumeService, Lock lock, VitalOrganization organization) {
		return new VitalServiceAdminIndexedDB(lock, organization)
	}
}
