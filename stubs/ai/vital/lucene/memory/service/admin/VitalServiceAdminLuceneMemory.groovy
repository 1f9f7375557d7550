/* Stand-in for the admin of the Lucene in-memory index engine, which can't be had here: an in-memory store. */
package ai.vital.lucene.memory.service.admin

import ai.vital.mock.service.InMemoryVitalServiceAdmin
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalOrganization

class VitalServiceAdminLuceneMemory extends InMemoryVitalServiceAdmin {

	VitalServiceAdminLuceneMemory(Lock lock, VitalOrganization organization) {
		super(EndpointType.LUCENEMEMORY, lock, organization)
	}

	static VitalServiceAdminLuceneMemory create(VitalServiceConfig config, FlumeService flumeService, Lock lock, VitalOrganization organization) {
		return new VitalServiceAdminLuceneMemory(lock, organization)
	}
}
