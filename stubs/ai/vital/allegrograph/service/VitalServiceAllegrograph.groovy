/* Stand-in for the service of the AllegroGraph server, which can't be had here: an in-memory store. */
package ai.vital.allegrograph.service

import ai.vital.mock.service.InMemoryVitalService
import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig
import ai.vital.vitalservice.factory.Lock
import ai.vital.vitalservice.flume.FlumeService
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization

class VitalServiceAllegrograph extends InMemoryVitalService {

	VitalServiceAllegrograph(FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		super(EndpointType.ALLEGROGRAPH, flumeService, lock, organization, app)
	}

	/**
	 * Ignores config in this stub, unlike the real service, which connects to the AllegroGraph
	 * server.
	 */
	static VitalServiceAllegrograph create(VitalServiceConfig config, FlumeService flumeService, Lock lock, VitalOrganization organization, VitalApp app) {
		return new VitalServiceAllegrograph(flumeService, lock, organization, app)
	}
}
