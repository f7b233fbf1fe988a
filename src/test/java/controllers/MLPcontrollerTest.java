/*
 * Checks MLPcontroller: its weights drive the motors for a 600-step budget, crossover blends two
 * parents, and a copy owns its own weights. It also checks that a dumped best file drives
 * MLPFreeRun the same way and that a saved population entry loads back. Files are written under
 * saves/sim_test, which the @After method empties and removes after each test.
 */
package controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class MLPcontrollerTest
{
	private static final String STAMP = "test";
	/**
	 * Every dump in these tests lands in this directory, named with the stamp.
	 */
	private static final File SIM = new File("saves/sim_" + STAMP);
	private static final String READINGS = "0 100 200 300 400 500 600 700\n700 600 500 400 300 200 100 0\n"
			+ "50 50 900 900 50 50 0 0\n";

	@After
	public void removeSaves()
	{
		// listFiles gives null when the directory is absent, as after a test that wrote nothing,
		// so the loop is skipped; the directory delete then succeeds only once it is empty.
		File[] files = SIM.listFiles();
		if (files != null)
			for (File file : files)
				file.delete();
		SIM.delete();
	}

	/** The 52 weights, input to hidden then hidden to output. */
	private static double[] weights(MLPcontroller network)
	{
		// There are 5 rows of 8 layer-1 weights and 2 rows of 6 layer-2 weights, so 40 + 12 = 52
		// values go into one flat array.
		double[] weights = new double[52];
		int k = 0;
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 8; j++)
				weights[k++] = network.getWeight(i, j, 1);
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 6; j++)
				weights[k++] = network.getWeight(i, j, 2);
		return weights;
	}

	@Test
	public void runsTheNetworkForItsStepBudgetAndCloseGivesANewOne() throws Exception
	{
		// only sensor 1 counts: 0 gives speeds 0 0 and 100 gives 8 8
		MLPcontroller network = new MLPcontroller();
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 8; j++)
				network.setWeight(i, j, 1, i == 0 && j == 1 ? 1 : 0);
		for (int i = 0; i < 2; i++)
			for (int j = 0; j < 6; j++)
				network.setWeight(i, j, 2, j == 1 ? 1 : 0);
		String still = "0 0 0 0 0 0 0 0\n";
		// There are 599 still lines, then one with sensor 1 at 100, then a still line, giving 601
		// steps; indices 598 to 600 are steps 599, 600 and 601.
		String readings = String.join("", Collections.nCopies(599, still)) + "0 100 0 0 0 0 0 0\n" + still;
		List<String> speeds = Simulation.speeds(Simulation.run(network, readings));
		assertEquals(Arrays.asList("0 0", "8 8", "8 8"), speeds.subList(598, 601)); // step 601 is past the budget
		// The same object, after run has closed it, drives again from step one and answers a still
		// reading with 0 0.
		assertEquals(Arrays.asList("0 0"), Simulation.speeds(Simulation.run(network, still)));
	}

	@Test
	public void crossoverBlendsTheParentsAndTheEliteCopyStandsAlone()
	{
		MLPcontroller parent1 = new MLPcontroller();
		MLPcontroller parent2 = new MLPcontroller();
		double[] weights1 = weights(parent1);
		double[] weights2 = weights(parent2);
		double[] blend = new double[52];
		for (int k = 0; k < 52; k++)
			blend[k] = 0.3 * weights1[k] + 0.7 * weights2[k];
		// A rate of 0.3 must give each weight as 0.3 of parent 1 plus 0.7 of parent 2, within
		// floating-point rounding.
		assertArrayEquals(blend, weights(new MLPcontroller(8, 5, 0.3, parent1, parent2)), 1e-12);

		MLPcontroller copy = new MLPcontroller(8, 5, parent1);
		assertArrayEquals(weights1, weights(copy), 0);
		copy.setWeight(0, 0, 1, 5);
		copy.setWeight(1, 5, 2, 5);
		// Changing two of the copy's weights leaves the parent's weights exactly as they were, so
		// the copy does not share its arrays with the parent.
		assertArrayEquals(weights1, weights(parent1), 0);
	}

	@Test
	public void aDumpedBestFileDrivesMLPFreeRunLikeItsSource() throws Exception
	{
		MLPcontroller source = new MLPcontroller();
		source.dumpController((short) 0, STAMP);
		File best = new File(SIM, "best_" + STAMP + ".txt");
		// The best file holds one weight per line, 52 lines.
		assertEquals(52, Files.readAllLines(best.toPath()).size());
		assertEquals(Simulation.speeds(Simulation.run(source, READINGS)),
				Simulation.speeds(Simulation.run(new MLPFreeRun(best), READINGS)));
	}

	@Test
	public void entryOneOfASavedPopulationLoadsBackAsTheSecond() throws Exception
	{
		// The directory must not exist yet, so mkdir returning true shows the @After cleanup ran.
		assertTrue(SIM.mkdir());
		MLPcontroller second = new MLPcontroller();
		new MLPcontroller().dumpController((short) 1, STAMP);
		second.dumpController((short) 1, STAMP);
		// Index 1 reads the second entry dumped, so the loaded weights must equal those of second.
		MLPcontroller loaded = new MLPcontroller(8, 5, new File(SIM, "saved_pop_" + STAMP + ".txt"), 1);
		assertArrayEquals(weights(second), weights(loaded), 0);
	}

	@Test
	public void mlpFreeRunOnAMissingFileLeavesTheMotorsStill() throws Exception
	{
		List<String> speeds = Simulation.speeds(Simulation.run(new MLPFreeRun(new File(SIM, "missing.txt")), READINGS));
		// A file that does not exist leaves every step at 0 0.
		assertEquals(Arrays.asList("0 0", "0 0", "0 0"), speeds);
	}
}
