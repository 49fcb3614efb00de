package com.jalvelio.stageresponse.postresponse;

/**
 * Post-response stage held by EcosystemResponse; responses are recorded without a post-response step.
 */
public class PostResponseStageOne {
}
