/* Stand-in for the service of the Lucene in-memory index engine, which can't be had here: an in-memory store. */
package ai.vital.lucene.memory.service

import ai.vital.mock.service.InMemoryVitalService
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization

class VitalServiceLuceneMemory extends InMemoryVitalService {

	VitalServiceLuceneMemory(FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		super(EndpointType.LUCENEMEMORY, flumeService, lock, organization, app)
	}

	static VitalServiceLuceneMemory create(VitalServiceConfig config, FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		return new VitalServiceLuceneMemory(flumeService, lock, organization, app)
	}
}
