/*
 * Copies the test MOJO into a fresh directory under the configured models folder, then checks
 * modelDetail's response, column names and domains. It also checks that describing a model keeps
 * an existing RunModelMojo's scoring model, and that a name reaching outside the folder is
 * rejected.
 */
package com.jalvelio.worker.h2o;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalvelio.utils.GlobalSettings;

import hex.genmodel.easy.EasyPredictModelWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

/**
 * Model details as the runtime config reports them for the MOJOs under the settings' models
 * folder.
 */
class ModelMojoWorkerH2OTest {

	@Test
	void describesModelsUnderTheModelsFolderOnly() throws Exception {
		Path models = Paths.get(new GlobalSettings().getModels());
		// The models folder is removed at the end only when this test created it.
		boolean created = Files.notExists(models);
		// A temporary directory with the glm_offers prefix gets a unique name, so no model already
		// in the folder is overwritten.
		Path mojo = Files.createTempDirectory(Files.createDirectories(models), "glm_offers");
		try {
			FileSystemUtils.copyRecursively(Paths.get(ModelPredictWorkerH2OTest.MOJO), mojo);
			// names are joined to the folder as they stand
			String name = "/" + mojo.getFileName();
			JSONObject detail = new ModelMojoWorkerH2O().modelDetail(new JSONObject().put("mojo", name).toString());
			assertEquals("offer", detail.getString("response"));
			assertEquals("[\"segment\",\"age\",\"offer\"]", detail.getJSONArray("names").toString());
			assertEquals("[[\"loyal\",\"new\"],null,[\"offer_a\",\"offer_b\",\"offer_c\"]]", detail.getJSONArray("domain_values").toString());
			// The response offer is third in names, so its index is 2 and its domain holds the
			// three offers.
			assertEquals(2, detail.getInt("response_index"));
			// describing a model leaves the model an instance scores with
			RunModelMojo runModelMojo = new RunModelMojo(new JSONObject().put("mojo", name).toString());
			EasyPredictModelWrapper scoring = runModelMojo.model;
			runModelMojo.modelDetail(new JSONObject().put("mojo", name).toString());
			assertSame(scoring, runModelMojo.model);

			assertThrows(IllegalArgumentException.class,
					() -> new ModelMojoWorkerH2O().modelDetail(new JSONObject().put("mojo", name + "/../../pom.xml").toString()));
		} finally {
			FileSystemUtils.deleteRecursively(mojo);
			if (created)
				Files.deleteIfExists(models);
		}
	}
}
