/*
 * Loads chosen task files through a fresh TaskManager and checks which faults make init throw.
 * load sets the file pattern property and then calls init, either throwing or only logging build
 * errors. failure returns the message of the cause.
 */
package com.velvora.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.task.loader.XMLTaskLoader;

import org.junit.jupiter.api.Test;

/**
 * The checks TaskManager makes when it loads the task files of src/test/resources/loadcheck.
 */
class LoadCheckTest {
	/**
	 * The pattern is relative to src/test/resources/loadcheck and may be a comma list or a
	 * wildcard.
	 */
	private static TaskManager load(String files, boolean throwBuildException) throws AREException {
		ARE.setProperty(XMLTaskLoader.TASK_FILES, "src/test/resources/loadcheck/" + files);
		TaskManager manager = new TaskManager();
		manager.setThrowBuildException(throwBuildException);
		manager.init();
		return manager;
	}

	private static String failure(String files) {
		// The build error arrives wrapped, so its message is read from the cause.
		return assertThrows(AREException.class, () -> load(files, true)).getCause().getMessage();
	}

	@Test
	void faultyTasksFailTheLoadUnlessOnlyLogged() throws Exception {
		assertEquals("Illegal route,nextUnit [nosuch] not access!", failure("badRoute.xml"));
		assertEquals("Illegal start unit,  [null] not access!", failure("noStart.xml"));
		assertEquals("Illegal setup unit,  [nosuch] not access!", failure("badSetup.xml"));
		assertEquals("Illegal teardown unit,  [nosuch] not access!", failure("badTeardown.xml"));
		assertEquals("检测到子任务循环引用，引用路径：[circleA_No describe, circleB_No describe]-->circleA_No describe",
				failure("circle*.xml"));
		// With throwBuildException false, the same faulty files load and the faulty task is still
		// registered.
		assertNotNull(load("bad*.xml,circle*.xml", false).taskMeta("badRoute"));
	}

	@Test
	void theFirstOfTwoSameNamedTasksIsKept() throws Exception {
		assertEquals("first", load("dup*.xml", true).taskMeta("dup").getDescribe());
	}
}
