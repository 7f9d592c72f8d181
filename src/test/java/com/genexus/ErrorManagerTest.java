/*
 * Checks how ErrorManager.runtimeError answers whether to retry: 1 while the count given as its
 * last argument lasts, then 0, and 0 at once for a database error.
 */
package com.genexus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ErrorManagerTest
{
	@Test
	void retriesUpToTheCountThenGivesUp()
	{
		ErrorManager manager = ApplicationContext.getInstance().getErrorManager();
		Exception e = new Exception("down");
		// Count 2 traced: calls one and two answer 1, and call three answers 0.
		assertEquals(1, manager.runtimeError(1, e, "runtimeappsrv", "here", 2));
		assertEquals(1, manager.runtimeError(1, e, "runtimeappsrv", "here", 2));
		assertEquals(0, manager.runtimeError(1, e, "runtimeappsrv", "here", 2));
		// each call fetches a manager of its own, which starts counting again
		assertEquals(1, ApplicationContext.getInstance().getErrorManager().runtimeError(1, e, "runtimeappsrv", "here", 2));
	}

	@Test
	void serverErrorIsOnlyReported()
	{
		assertEquals(0, new ErrorManager().runtimeError(1, new Exception("bad"), "runtimedb", "here", 0));
	}
}
