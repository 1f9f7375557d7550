/*
 * Stand-ins for the VitalSigns domain model (outside code that can't be had here): graph objects
 * keep their property values keyed by property class, edges link objects by URI, and a container
 * holds a graph in memory.
 */
package ai.vital.vitalsigns.model

import ai.vital.vitalsigns.meta.GraphContext
import ai.vital.vitalsigns.model.properties.Property_hasAppID
import ai.vital.vitalsigns.model.properties.Property_hasOrganizationID
import ai.vital.vitalsigns.model.properties.Property_hasSegmentID

class GraphObject implements Serializable {

	private static final long serialVersionUID = 1L

	String URI

	Map<Class, Object> properties = [:]

	Object getRaw(Class propertyClass) {
		return properties.get(propertyClass)
	}

	/**
	 * Takes a property class, or a property name (Groovy calls set as the generic setter for any
	 * name that is no declared property).
	 */
	GraphObject set(Object property, Object value) {
		Class propertyClass = property instanceof Class ? (Class) property : propertyClass((String) property)
		if(value == null) properties.remove(propertyClass) else properties.put(propertyClass, value)
		return this
	}

	GraphObject generateURI(VitalApp app) {
		URI = "http://vital.ai/ontology/${app?.ID ?: 'vital'}/${getClass().simpleName}/${UUID.randomUUID()}".toString()
		return this
	}

	/** Maps a property name such as appID or primary to Property_hasAppID or Property_isPrimary. */
	static Class propertyClass(String name) {
		for(String prefix : ['has', 'is']) {
			try {
				return Class.forName("ai.vital.vitalsigns.model.properties.Property_${prefix}${name.capitalize()}")
			} catch(ClassNotFoundException e) {}
		}
		throw new MissingPropertyException(name, GraphObject)
	}

	def propertyMissing(String name) {
		return getRaw(propertyClass(name))
	}


	/** Follows Edge_has<Name> edges (name "dbConfigs" gives Edge_hasDbConfig) from this object. */
	List<GraphObject> getCollection(String name, GraphContext context, VITAL_Container[] containers) {
		String edgeName = 'Edge_has' + name.capitalize().replaceAll(/s$/, '')
		List<GraphObject> r = []
		for(VITAL_Container c : containers) {
			c.objects.values().findAll { it.getClass().simpleName == edgeName && it.sourceURI == URI }.each {
				GraphObject d = c.get(it.destinationURI)
				if(d != null) r.add(d)
			}
		}
		return r
	}

	String toString() {
		return "${getClass().simpleName}(${URI}) ${properties.collectEntries { k, v -> [k.simpleName, v] }}"
	}
}

class VITAL_Node extends GraphObject {}

class VITAL_Edge extends GraphObject {

	String sourceURI

	String destinationURI

	VITAL_Edge addSource(GraphObject source) {
		sourceURI = source.URI
		return this
	}

	VITAL_Edge addDestination(GraphObject destination) {
		destinationURI = destination.URI
		return this
	}
}

class VITAL_Container implements Closeable {

	Map<String, GraphObject> objects = new LinkedHashMap<String, GraphObject>()

	VITAL_Container(boolean queryable) {
	}

	void putGraphObjects(List<GraphObject> graph) {
		for(GraphObject g : graph) objects.put(g.URI, g)
	}

	GraphObject get(String uri) {
		return objects.get(uri)
	}

	public <T> Iterator<T> iterator(Class<T> cls, boolean strict) {
		return objects.values().findAll { strict ? it.getClass() == cls : cls.isInstance(it) }.iterator()
	}

	void close() {
		objects.clear()
	}
}

class VITAL_GraphContainerObject extends GraphObject {
	Map<String, GraphObject> objects = [:]
}

class VITAL_Event extends VITAL_Node {}

class VitalApp extends VITAL_Node {
	static VitalApp withId(String id) { return new VitalApp(ID: id) }
	String getID() { return getRaw(Property_hasAppID) }
	void setID(String id) { set(Property_hasAppID, id) }
}

class VitalOrganization extends VITAL_Node {
	static VitalOrganization withId(String id) { return new VitalOrganization(ID: id) }
	String getID() { return getRaw(Property_hasOrganizationID) }
	void setID(String id) { set(Property_hasOrganizationID, id) }
}

class VitalSegment extends VITAL_Node {
	static VitalSegment withId(String id) { return new VitalSegment(ID: id) }
	String getID() { return getRaw(Property_hasSegmentID) }
	void setID(String id) { set(Property_hasSegmentID, id) }
}

class VitalTransaction extends VITAL_Node {}

class VitalProvisioning extends VITAL_Node {}

class DynamoDBVitalProvisioning extends VitalProvisioning {}

class VitalServiceKey extends VITAL_Node {}

class VitalServiceRootKey extends VitalServiceKey {}

class VitalServiceAdminKey extends VitalServiceKey {}

class Edge_hasProvisioning extends VITAL_Edge {}

class Edge_hasDbConfig extends VITAL_Edge {}

class Edge_hasIndexConfig extends VITAL_Edge {}

class VitalServiceConfig extends VITAL_Node {}

class VitalServiceAllegrographConfig extends VitalServiceConfig {}

class VitalServiceDynamoDBConfig extends VitalServiceConfig {}

class VitalServiceIndexedDBConfig extends VitalServiceConfig {}

class VitalServiceLuceneDiskConfig extends VitalServiceConfig {}

class VitalServiceLuceneMemoryConfig extends VitalServiceConfig {}

class VitalServiceMockConfig extends VitalServiceConfig {}

class VitalServicePrimeConfig extends VitalServiceConfig {}

class VitalServiceSaaSConfig extends VitalServiceConfig {}

class VitalServiceSparkConfig extends VitalServiceConfig {}

class VitalServiceSqlConfig extends VitalServiceConfig {}
