/* Stand-in for the admin of the AllegroGraph server, which can't be had here: an in-memory store. */
package ai.vital.allegrograph.service.admin

import ai.vital.mock.service.InMemoryVitalServiceAdmin
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalOrganization

class VitalServiceAdminAllegrograph extends InMemoryVitalServiceAdmin {

	VitalServiceAdminAllegrograph(Lock lock, VitalOrganization organization) {
		super(EndpointType.ALLEGROGRAPH, lock, organization)
	}

	static VitalServiceAdminAllegrograph create(VitalServiceConfig config, FlumeService flumeService, Lock lock, VitalOrganization organization) {
		return new VitalServiceAdminAllegrograph(lock, organization)
	}
}
