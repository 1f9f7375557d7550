/* Stand-in for the VitalSigns URI property value (outside code). */
package ai.vital.vitalsigns.model.property

import groovy.transform.EqualsAndHashCode

@EqualsAndHashCode
class URIProperty implements Serializable {

	private static final long serialVersionUID = 1L

	private final String uri

	URIProperty(String uri) {
		this.uri = uri
	}

	static URIProperty withString(String uri) {
		return new URIProperty(uri)
	}

	String get() {
		return uri
	}

	String toString() {
		return uri
	}
}
