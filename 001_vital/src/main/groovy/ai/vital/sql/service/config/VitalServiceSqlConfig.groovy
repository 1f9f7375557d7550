/*
 * Holds the database kind, connection URL, credentials, table prefix and pool sizes of an SQL
 * backend; the constructor stamps EndpointType.SQL.
 */
package ai.vital.sql.service.config

import ai.vital.vitalservice.EndpointType
import ai.vital.vitalservice.config.VitalServiceConfig

/**
 * Settings of an SQL database backend.
 */
class VitalServiceSqlConfig extends VitalServiceConfig {

	private static final long serialVersionUID = 1L

	enum DBType { MySQL, PostgreSQL }

	DBType dbType

	String endpointURL

	String username

	String password

	String tablesPrefix

	Integer poolInitialSize

	Integer poolMaxTotal

	VitalServiceSqlConfig() {
		this.endpointtype = EndpointType.SQL
	}
}
