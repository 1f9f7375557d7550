/* Stand-in for the service of the mock backend, which can't be had here: an in-memory store. */
package ai.vital.mock.service

import ai.vital.mock.service.InMemoryVitalService
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization

class VitalServiceMock extends InMemoryVitalService {

	VitalServiceMock(FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		super(EndpointType.MOCK, flumeService, lock, organization, app)
	}

	static VitalServiceMock create(VitalServiceConfig config, FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		return new VitalServiceMock(flumeService, lock, organization, app)
	}
}
