package com.jalvelio.worker;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

/**
 * Deep learning model named by a tensorflow:/pytorch: entry of the mojo property. The entry is
 * only preloaded and handed on to scoring: the engines fetch their native code at run time, so no
 * engine is started here.
 */
public class ModelPreloadWorkerDJL {

	private static final Logger LOGGER = LogManager.getLogger(ModelPreloadWorkerDJL.class.getName());

	/*
	 * --parm: modelPath: file under the models folder, or an online/ai.djl reference
	 * --parm: deepType: c text classification, q question answer, t token classification
	 */
	public ModelPreloadWorkerDJL(String modelPath, String deepType) {
		LOGGER.info("ModelPreloadWorkerDJL:I001: preloaded " + modelPath + " as type " + deepType);
	}
}
