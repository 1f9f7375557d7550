/*
 * Stand-ins for the VitalService query model (outside code that can't be had here). A select
 * query matches objects by type and property values; a graph query returns its root object with
 * the edges that leave it and their destinations. Each backend stand-in answers a query by running
 * it over the objects it stored.
 */
package ai.vital.vitalservice.query

import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VITAL_Edge
import ai.vital.vitalsigns.model.VitalSegment

class ResultElement implements Serializable {

	private static final long serialVersionUID = 1L

	GraphObject graphObject

	double score

	ResultElement(GraphObject graphObject, double score) {
		this.graphObject = graphObject
		this.score = score
	}
}

class ResultList implements Serializable {

	private static final long serialVersionUID = 1L

	List<ResultElement> results = []

	VitalStatus status = VitalStatus.OK

	Integer totalResults

	List<GraphObject> getGraphObjects() {
		return results*.graphObject
	}
}

abstract class VitalQuery implements Serializable {

	private static final long serialVersionUID = 1L

	/** Segments to search; empty means every segment the caller may read. */
	List<VitalSegment> segments = []

	int offset = 0

	int limit = 10000

	abstract ResultList run(Collection<GraphObject> objects)

	protected ResultList page(List<GraphObject> matches) {
		ResultList rl = new ResultList(totalResults: matches.size())
		matches.drop(offset).take(limit).each { rl.results.add(new ResultElement(it, 1D)) }
		return rl
	}
}

class VitalSelectQuery extends VitalQuery {

	/** Class the objects must be instances of; null matches any. */
	Class<? extends GraphObject> type

	/** Property class to the value that the object's property must equal. */
	Map<Class, Object> conditions = [:]

	boolean matches(GraphObject g) {
		return (type == null || type.isInstance(g)) && conditions.every { k, v -> g.getRaw(k) == v }
	}

	ResultList run(Collection<GraphObject> objects) {
		return page(objects.findAll { matches(it) } as List)
	}
}

class VitalGraphQuery extends VitalQuery {

	String rootURI

	ResultList run(Collection<GraphObject> objects) {
		Map<String, GraphObject> byURI = objects.collectEntries { [it.URI, it] }
		GraphObject root = byURI.get(rootURI)
		if(root == null) return page([])
		List<GraphObject> r = [root]
		objects.findAll { it instanceof VITAL_Edge && it.sourceURI == rootURI }.each {
			r.add(it)
			if(byURI.containsKey(it.destinationURI)) r.add(byURI.get(it.destinationURI))
		}
		return page(r)
	}
}

/** Stand-ins for the VitalSigns hooks that Factory installs; this model needs no hook. */
class GraphObjectSaveAssigner {
	static void assingSave() {}
}

class PathQueryHelperAssigner {
	static void assingHelper() {}
}

class ToSparqlAssigner {
	static void assignToSparql() {}
}
