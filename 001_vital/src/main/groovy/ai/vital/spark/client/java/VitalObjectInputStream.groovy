/*
 * Deserializes objects whose classes may be unknown to the stream's default lookup. When the
 * default lookup fails, it tries each ontology class loader held by VitalSigns in order, and the
 * first loader that resolves the name wins.
 */
package ai.vital.spark.client.java

import ai.vital.vitalsigns.VitalSigns

import java.io.IOException
import java.io.ObjectStreamClass

@groovy.transform.CompileStatic
class VitalObjectInputStream extends ObjectInputStream {

	public VitalObjectInputStream(InputStream input)
			throws IOException {
		super(input)
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc)
			throws IOException, ClassNotFoundException {

		try {
			return super.resolveClass(desc)
		} catch(ClassNotFoundException e) {
			
			// fall back to the ontology class loaders; Class.forName also resolves array names
			for(ClassLoader cl : VitalSigns.get().ontologiesClassLoaders) {
				
				try {
					return Class.forName(desc.getName(), false, cl)
				} catch(ClassNotFoundException e1) {
					//ignore
				}
			}
			
			// Reached only after every ontology loader has failed. The original exception from the
			// default lookup is not kept.
			throw new ClassNotFoundException(desc.getName())
		}
		
	}

	
	
}
