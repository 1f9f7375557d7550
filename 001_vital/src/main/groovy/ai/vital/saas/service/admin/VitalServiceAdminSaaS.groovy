package ai.vital.saas.service.admin

/**
 * Stub for SaaS Vital Service Admin
 */
class VitalServiceAdminSaaS {
}
