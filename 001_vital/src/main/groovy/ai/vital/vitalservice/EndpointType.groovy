/*
 * Lists the backend kinds. fromString matches names ignoring case, so 'dynamodb' gives DYNAMODB,
 * and it throws on an unknown or null name.
 */
package ai.vital.vitalservice

/**
 * Backend kinds a service profile's "type" names.
 */
enum EndpointType {

	LUCENEDISK, LUCENEMEMORY, DYNAMODB, MOCK, INDEXDB, VITALPRIME, ALLEGROGRAPH, VITALSPARK, VITALSAAS, SQL

	static EndpointType fromString(String name) {
		EndpointType t = values().find { it.name().equalsIgnoreCase(name) }
		if(t == null) throw new RuntimeException("Unknown endpoint type: ${name}")
		return t
	}
}
