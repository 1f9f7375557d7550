package ai.vital.vitalservice.impl

import ai.vital.vitalservice.VitalService
import ai.vital.vitalsigns.VitalSigns
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VITAL_Edge
import ai.vital.vitalsigns.model.property.URIProperty

/**
 * What VitalSigns calls to reach the current service: reads objects by URI.
 */
class ServiceInterfaceImpl {

	final VitalService service

	ServiceInterfaceImpl(VitalService service) {
		this.service = service
	}

	GraphObject get(String uri) {
		return service.get(URIProperty.withString(uri))
	}
}

/**
 * Resolves an object's edges service-wide, through the service interface VitalSigns holds.
 */
class ServiceWideEdgesResolver {

	List<GraphObject> getDestinations(VITAL_Edge... edges) {
		ServiceInterfaceImpl si = (ServiceInterfaceImpl) VitalSigns.get().serviceInterface
		return edges.collect { si.get(it.destinationURI) }.findAll { it != null }
	}
}
