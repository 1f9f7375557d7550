/* Stand-in for the admin of the mock backend, which can't be had here: an in-memory store. */
package ai.vital.mock.service.admin

import ai.vital.mock.service.InMemoryVitalServiceAdmin
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalOrganization

class VitalServiceAdminMock extends InMemoryVitalServiceAdmin {

	VitalServiceAdminMock(Lock lock, VitalOrganization organization) {
		super(EndpointType.MOCK, lock, organization)
	}

	static VitalServiceAdminMock create(VitalServiceConfig config, FlumeService flumeService, Lock lock, VitalOrganization organization) {
		return new VitalServiceAdminMock(lock, organization)
	}
}
