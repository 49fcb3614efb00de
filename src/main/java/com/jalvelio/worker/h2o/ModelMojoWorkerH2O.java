package com.jalvelio.worker.h2o;

import org.json.JSONObject;

/**
 * Describes an H2O MOJO named under the models folder, without keeping it loaded.
 */
public class ModelMojoWorkerH2O {

	/*
	 * --parm: paramsJSON: {"mojo": model file name under the models folder}
	 * ---returns names, domains, response and size of the model
	 */
	public JSONObject modelDetail(String paramsJSON) throws Exception {
		// The same paramsJSON goes to both the constructor and modelDetail. The returned text must
		// parse as a JSON object.
		return new JSONObject(new RunModelMojo(paramsJSON).modelDetail(paramsJSON));
	}
}
