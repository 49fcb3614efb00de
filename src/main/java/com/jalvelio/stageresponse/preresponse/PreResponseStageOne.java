package com.jalvelio.stageresponse.preresponse;

/**
 * Pre-response stage held by EcosystemResponse; responses are recorded without a pre-response step.
 */
public class PreResponseStageOne {
}
