/* Stand-in for the service of the Lucene disk index engine, which can't be had here: an in-memory store. */
package ai.vital.lucene.disk.service

import ai.vital.mock.service.InMemoryVitalService
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization

class VitalServiceLuceneDisk extends InMemoryVitalService {

	VitalServiceLuceneDisk(FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		super(EndpointType.LUCENEDISK, flumeService, lock, organization, app)
	}

	static VitalServiceLuceneDisk create(VitalServiceConfig config, FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		return new VitalServiceLuceneDisk(flumeService, lock, organization, app)
	}
}
