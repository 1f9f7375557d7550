/*
 * Stand-in for the DynamoDB service (outside code and an AWS server that can't be had here). It
 * keeps one table of graph objects per segment and saves all tables to one file under the S3 base
 * path, so separate runs share one store. Tables are read again before each call. Transaction
 * writes are held until commit.
 */
package ai.vital.service.dynamodb

import ai.vital.dydb.DynamoDBDriver
import ai.vital.service.dynamodb.model.DynamoDBVitalSegment
import ai.vital.vitalservice.VitalStatus
import ai.vital.vitalservice.query.ResultElement
import ai.vital.vitalservice.query.ResultList
import ai.vital.vitalservice.query.VitalQuery
import ai.vital.vitalsigns.model.GraphObject
import ai.vital.vitalsigns.model.VITAL_GraphContainerObject
import ai.vital.vitalsigns.model.VitalTransaction
import ai.vital.vitalsigns.model.properties.Property_hasTransactionID
import ai.vital.vitalsigns.model.property.URIProperty

class DynamoDBServiceImpl {

	private final File file

	/** Segment URI to that segment's objects by URI. */
	private Map<String, Map<String, GraphObject>> tables = [:]

	private final Map<String, List<Closure>> pending = [:]

	private DynamoDBServiceImpl(DynamoDBDriver driver) {
		file = new File(driver.s3Config.root ?: '.', "${driver.tablesPrefix ?: ''}vital-dynamodb.tables")
	}

	static DynamoDBServiceImpl create(DynamoDBDriver driver) throws DynamoDBException {
		DynamoDBServiceImpl impl = new DynamoDBServiceImpl(driver)
		impl.load()
		return impl
	}

	private synchronized void load() throws DynamoDBException {
		if(!file.exists()) return
		try {
			file.withObjectInputStream(getClass().classLoader) { tables = (Map) it.readObject() }
		} catch(Exception e) {
			throw new DynamoDBException("Cannot read tables file ${file}: ${e}")
		}
	}

	private synchronized void store() {
		file.absoluteFile.parentFile.mkdirs()
		file.withObjectOutputStream { it.writeObject(tables) }
	}

	private Map<String, GraphObject> table(DynamoDBVitalSegment s) throws DynamoDBException {
		Map<String, GraphObject> t = tables.get(s.URI)
		if(t == null) throw new DynamoDBException("No table for segment: ${s.URI}")
		return t
	}

	private List<GraphObject> objects(List<DynamoDBVitalSegment> pool, VitalQuery query) {
		load()
		List<String> wanted = query.segments*.URI
		return pool.findAll { !wanted || it.URI in wanted }.collectMany { table(it).values() }
	}

	/** Runs now, or at commit when the transaction has an ID. */
	private void write(VitalTransaction transaction, Closure op) {
		String id = transaction?.getRaw(Property_hasTransactionID)
		if(id == null) {
			load()
			op.call()
			store()
		} else {
			if(!pending.containsKey(id)) throw new DynamoDBException("Transaction not found: ${id}")
			pending.get(id).add(op)
		}
	}

	void ping() throws DynamoDBException {
		load()
	}

	void close() {
		pending.clear()
	}

	List<String> getAllSegments() throws DynamoDBException {
		load()
		return new ArrayList<String>(tables.keySet())
	}

	/**
	 * The segment's provisioning is never read, so this table has no read or write capacity limit;
	 * a DynamoDB table created in provisioned mode throttles requests beyond its read and write
	 * capacity units.
	 */
	void addSegment(DynamoDBVitalSegment s) throws DynamoDBException {
		load()
		if(tables.containsKey(s.URI)) throw new DynamoDBException("Table already exists for segment: ${s.URI}")
		tables.put(s.URI, [:])
		store()
	}

	void removeSegment(DynamoDBVitalSegment s, boolean deleteData) throws DynamoDBException {
		load()
		table(s)
		tables.remove(s.URI)
		store()
	}

	int getSegmentSize(DynamoDBVitalSegment s) throws DynamoDBException {
		load()
		return table(s).size()
	}

	GraphObject get(List<DynamoDBVitalSegment> pool, URIProperty uri) throws DynamoDBException {
		load()
		return pool.findResult { table(it).get(uri.get()) }
	}

	List<GraphObject> getBatch(List<DynamoDBVitalSegment> pool, List<String> uris) throws DynamoDBException {
		load()
		return uris.findResults { u -> pool.findResult { table(it).get(u) } }
	}

	VITAL_GraphContainerObject getExistingObjects(List<DynamoDBVitalSegment> pool, List<String> uris) throws DynamoDBException {
		return new VITAL_GraphContainerObject(objects: getBatch(pool, uris).collectEntries { [it.URI, it] })
	}

	ResultList save(VitalTransaction transaction, DynamoDBVitalSegment target, List<GraphObject> objects, List<DynamoDBVitalSegment> pool) throws DynamoDBException {
		ResultList rl = new ResultList()
		for(GraphObject g : objects) {
			if(g.URI == null) g.generateURI(null)
			rl.results.add(new ResultElement(g, 1D))
		}
		write(transaction) {
			// an object lives in one segment of the pool: saving moves it to the target
			pool.each { s -> objects.each { table(s).remove(it.URI) } }
			objects.each { table(target).put(it.URI, it) }
		}
		return rl
	}

	VitalStatus delete(VitalTransaction transaction, List<DynamoDBVitalSegment> pool, List<URIProperty> uris) throws DynamoDBException {
		write(transaction) {
			pool.each { s -> uris.each { table(s).remove(it.get()) } }
		}
		return VitalStatus.withOKMessage("Deleted ${uris.size()} object(s)")
	}

	ResultList selectQuery(List<DynamoDBVitalSegment> pool, VitalQuery query) throws DynamoDBException {
		return query.run(objects(pool, query))
	}

	ResultList graphQuery(List<DynamoDBVitalSegment> pool, VitalQuery query) throws DynamoDBException {
		return query.run(objects(pool, query))
	}

	VitalStatus deleteAll(DynamoDBVitalSegment s) throws DynamoDBException {
		load()
		int n = table(s).size()
		table(s).clear()
		store()
		return VitalStatus.withOKMessage("Deleted ${n} object(s)")
	}

	VitalStatus bulkExport(DynamoDBVitalSegment s, OutputStream out, String datasetURI) throws DynamoDBException {
		load()
		List<GraphObject> l = new ArrayList<GraphObject>(table(s).values())
		ObjectOutputStream oos = new ObjectOutputStream(out)
		oos.writeObject(l)
		oos.flush()
		return VitalStatus.withOKMessage("Exported ${l.size()} object(s)")
	}

	VitalStatus bulkImport(DynamoDBVitalSegment s, InputStream input, String datasetURI) throws DynamoDBException {
		List<GraphObject> l = (List<GraphObject>) new ObjectInputStream(input).readObject()
		load()
		l.each { table(s).put(it.URI, it) }
		store()
		return VitalStatus.withOKMessage("Imported ${l.size()} object(s)")
	}

	String createTransaction() {
		String id = UUID.randomUUID().toString()
		pending.put(id, [])
		return id
	}

	void commitTransaction(List<DynamoDBVitalSegment> pool, String id) {
		List<Closure> ops = pending.remove(id)
		if(ops == null) throw new RuntimeException("Transaction not found: ${id}")
		load()
		ops*.call()
		store()
	}

	void rollbackTransaction(String id) {
		pending.remove(id)
	}
}
