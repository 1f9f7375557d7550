package ai.vital.saas.service

/**
 * Stub for SaaS Vital service
 */
class VitalServiceSaaS {

}
