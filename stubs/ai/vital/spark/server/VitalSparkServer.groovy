/*
 * Stand-in for the Vital Spark server (a server that can't be had here). It listens on 127.0.0.1
 * and answers, from its in-memory state, the Java-serialized {method, organization, app, params}
 * posts of VitalSparkClientJavaImpl, and its _files/ and _bulk/ requests. Datascripts are Groovy
 * scripts that callFunction runs with the call's arguments.
 * Start: VitalSparkServer PORT
 */
package ai.vital.spark.server

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.exception.VitalServiceException
import ai.vital.vitalservice.query.ResultElement
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalservice.query.VitalQuery
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VITAL_Node
import ai.vital.vitalsigns.model.VitalApp
import ai.vital.vitalsigns.model.VitalOrganization
import ai.vital.vitalsigns.model.VitalSegment
import ai.vital.vitalsigns.model.property.URIProperty

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

class VitalSparkServer {

	final HttpServer server

	Map<String, VitalOrganization> organizations = [:]

	/** "org" to apps, "org/app" to segments, "org/app/segment" to objects, by ID or URI. */
	Map<String, Map> state = [:]

	Map<String, byte[]> files = [:]

	VitalSparkServer(int port) {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
		server.createContext("/") { HttpExchange ex ->
			try {
				String path = ex.requestURI.path
				if(path.endsWith('_files/')) files(ex) else if(path.endsWith('_bulk/')) bulk(ex) else rpc(ex)
			} catch(Exception e) {
				reply(ex, 500, e.toString().getBytes('UTF-8'))
			}
		}
	}

	VitalSparkServer start() {
		server.start()
		return this
	}

	void stop() {
		server.stop(0)
	}

	static void main(String[] args) {
		int port = args ? Integer.parseInt(args[0]) : 9080
		new VitalSparkServer(port).start()
		println "Vital Spark server stand-in listening on http://127.0.0.1:${port}/java"
	}

	private static void reply(HttpExchange ex, int status, byte[] body) {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length)
		ex.responseBody.write(body)
		ex.close()
	}

	private static byte[] serialize(Object o) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream()
		new ObjectOutputStream(bos).with { writeObject(o); close() }
		return bos.toByteArray()
	}

	private Map map(String key) {
		return state.get(key, [:])
	}

	private VitalOrganization org(String id) {
		VitalOrganization o = organizations.get(id)
		if(o == null) throw new VitalServiceException("Organization not found: ${id}")
		return o
	}

	private VitalApp app(String orgID, String appID) {
		org(orgID)
		VitalApp a = map(orgID).get(appID)
		if(a == null) throw new VitalServiceException("App not found: ${appID}")
		return a
	}

	private Map<String, GraphObject> segment(String scope, String segmentID) {
		if(!map(scope).containsKey(segmentID)) throw new VitalServiceException("Segment not found: ${segmentID}")
		return map("${scope}/${segmentID}")
	}

	private List<Map<String, GraphObject>> segments(String scope, VitalQuery query = null) {
		List<String> wanted = query?.segments*.ID
		return map(scope).keySet().findAll { !wanted || it in wanted }.collect { map("${scope}/${it}") }
	}

	private void rpc(HttpExchange ex) {
		Map request = (Map) new ObjectInputStream(ex.requestBody).readObject()
		Object response
		try {
			response = call(request.method, request.organization, request.app, request.params)
		} catch(VitalServiceException e) {
			response = e
		}
		reply(ex, 200, serialize(response))
		if(request.method == 'shutdown') Thread.start { stop() }
	}

	private Object call(String method, String orgID, String appID, Map p) {
		String scope = "${orgID}/${appID}"
		if(appID != null) app(orgID, appID)
		else if(orgID != null) org(orgID)
		switch(method) {
			case 'ping': return VitalStatus.withOKMessage("Vital Spark server ok")
			case 'shutdown': return VitalStatus.withOKMessage("Server shutting down")
			case 'listOrganizations': return new ArrayList(organizations.values())
			case 'addOrganization':
				if(organizations.containsKey(p.organization.ID)) throw new VitalServiceException("Organization already exists: ${p.organization.ID}")
				organizations.put(p.organization.ID, p.organization)
				return p.organization
			case 'removeOrganization':
				org(p.organization.ID)
				organizations.remove(p.organization.ID)
				return VitalStatus.withOKMessage("Organization removed: ${p.organization.ID}")
			case 'getOrganization': return org(p.organizationID)
			case 'getApp': return app(p.organizationID, p.appID)
			case 'listApps': return new ArrayList(map(orgID).values())
			case 'addApp':
				if(map(orgID).containsKey(p.app.ID)) throw new VitalServiceException("App already exists: ${p.app.ID}")
				map(orgID).put(p.app.ID, p.app)
				return VitalStatus.withOKMessage("App added: ${p.app.ID}")
			case 'removeApp':
				app(orgID, p.app.ID)
				map(orgID).remove(p.app.ID)
				return VitalStatus.withOKMessage("App removed: ${p.app.ID}")
			case 'listSegments': return new ArrayList(map(scope).values())
			case 'addSegment':
				VitalSegment s = p.segment
				if(map(scope).containsKey(s.ID)) {
					if(p.createIfNotExists) return map(scope).get(s.ID)
					throw new VitalServiceException("Segment already exists: ${s.ID}")
				}
				if(s.URI == null) s.generateURI(null)
				map(scope).put(s.ID, s)
				return s
			case 'removeSegment':
				segment(scope, p.segment)
				map(scope).remove(p.segment)
				if(p.deleteData) state.remove("${scope}/${p.segment}".toString())
				return VitalStatus.withOKMessage("Segment removed: ${p.segment}")
			case 'generateURI':
				return URIProperty.withString("http://vital.ai/ontology/${appID}/${p['class']?.simpleName ?: 'GraphObject'}/${UUID.randomUUID()}")
			case 'get': return segments(scope).findResult { it.get(p.uri.get()) }
			case 'getBatch': return p.uris.findResults { u -> segments(scope).findResult { it.get(u.get()) } }
			case 'save':
				Map<String, GraphObject> target = segment(scope, p.targetSegment)
				List<GraphObject> objects = p.graphObjectsList != null ? p.graphObjectsList : [p.graphObject]
				objects.each { g ->
					if(g.URI == null) g.generateURI(null)
					segments(scope).each { it.remove(g.URI) }
					target.put(g.URI, g)
				}
				return p.graphObjectsList != null ? new ResultList(results: objects.collect { new ResultElement(it, 1D) }) : p.graphObject
			case 'delete':
			case 'deleteObjects':
				List<String> uris = p.objects != null ? p.objects*.URI : p.uris != null ? p.uris*.get() : [p.uri.get()]
				int n = 0
				uris.each { u -> segments(scope).each { if(it.remove(u) != null) n++ } }
				return VitalStatus.withOKMessage("Deleted ${n} object(s)")
			case 'selectQuery':
			case 'graphQuery':
				return p.query.run(segments(scope, p.query).collectMany { it.values() })
			case 'endpoints': return [[(appID): EndpointType.VITALSPARK]]
			case 'listDatascripts':
				return map("${scope}/datascripts").values().findAll { p.path == null || it.name == p.path }.collect {
					p.getBodies ? it : new VITAL_Node(URI: it.URI, name: it.name)
				}
			case 'addDatascript':
				GraphObject script = new VITAL_Node(name: p.path, body: p.body).generateURI(null)
				map("${scope}/datascripts").put(p.path, script)
				return script
			case 'removeDatascript':
				if(map("${scope}/datascripts").remove(p.path) == null) throw new VitalServiceException("Datascript not found: ${p.path}")
				return VitalStatus.withOKMessage("Datascript removed: ${p.path}")
			case 'callFunction':
				GraphObject script = map("${scope}/datascripts").get(p.function)
				if(script == null) throw new VitalServiceException("Function not found: ${p.function}")
				Object result = new GroovyShell(new Binding(arguments: p.arguments)).evaluate((String) script.body)
				if(result instanceof ResultList) return result
				ResultList rl = new ResultList(status: VitalStatus.withOKMessage(String.valueOf(result)))
				if(result instanceof GraphObject) rl.results.add(new ResultElement(result, 1D))
				return rl
		}
		throw new VitalServiceException("Unknown method: ${method}")
	}

	private void files(HttpExchange ex) {
		def h = ex.requestHeaders
		String orgID = h.getFirst('vital-spark-organization-id'), appID = h.getFirst('vital-spark-app-id')
		app(orgID, appID)
		String key = "${orgID}/${appID}/${h.getFirst('vital-file-uri')}/${h.getFirst('vital-file-name')}"
		VitalStatus status
		if(ex.requestMethod == 'POST') {
			if(files.containsKey(key) && h.getFirst('vital-file-overwrite') != 'true') {
				status = VitalStatus.withError("File already exists")
			} else {
				files.put(key, ex.requestBody.bytes)
				status = VitalStatus.withOKMessage("File uploaded")
			}
		} else if(ex.requestMethod == 'DELETE') {
			status = files.remove(key) != null ? VitalStatus.withOKMessage("File deleted") : VitalStatus.withError("File not found")
		} else if(h.getFirst('vital-file-exists') == 'true') {
			status = files.containsKey(key) ? VitalStatus.withOKMessage("File exists") : VitalStatus.withError("File not found")
		} else {
			byte[] content = files.get(key)
			if(content == null) reply(ex, 404, new byte[0]) else reply(ex, 200, content)
			return
		}
		reply(ex, 200, serialize(status))
	}

	private void bulk(HttpExchange ex) {
		def h = ex.requestHeaders
		String orgID = h.getFirst('vital-spark-organization-id'), appID = h.getFirst('vital-spark-app-id')
		app(orgID, appID)
		Map<String, GraphObject> target = segment("${orgID}/${appID}", h.getFirst('vital-segment-id'))
		if(ex.requestMethod == 'POST') {
			List<GraphObject> l = (List<GraphObject>) new ObjectInputStream(ex.requestBody).readObject()
			l.each { target.put(it.URI, it) }
			reply(ex, 200, serialize(VitalStatus.withOKMessage("Imported ${l.size()} object(s)")))
		} else {
			reply(ex, 200, serialize(new ArrayList<GraphObject>(target.values())))
		}
	}
}
