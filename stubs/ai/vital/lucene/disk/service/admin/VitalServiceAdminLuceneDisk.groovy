/* Stand-in for the admin of the Lucene disk index engine, which can't be had here: an in-memory store. */
package ai.vital.lucene.disk.service.admin

import ai.vital.mock.service.InMemoryVitalServiceAdmin
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalOrganization

class VitalServiceAdminLuceneDisk extends InMemoryVitalServiceAdmin {

	VitalServiceAdminLuceneDisk(Lock lock, VitalOrganization organization) {
		super(EndpointType.LUCENEDISK, lock, organization)
	}

	static VitalServiceAdminLuceneDisk create(VitalServiceConfig config, FlumeService flumeService, Lock lock, VitalOrganization organization) {
		return new VitalServiceAdminLuceneDisk(lock, organization)
	}
}
