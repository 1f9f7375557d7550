/*
 * Provides a main entry point whose body has no statements, so its arguments are ignored.
 */
package ai.vital.spark.command

class VitalSparkCommand {

	public static void main(String[] args) {
		
		
		
	}
	
}
