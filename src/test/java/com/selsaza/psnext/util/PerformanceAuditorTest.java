package com.selsaza.psnext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Tools > Options > Performance Audit Level (PerformanceAuditor.setMode: 0 None, 1 Normal,
 * 2 Detailed) and the audit report that Help > About and the Performance Metrics dialog show.
 */
public class PerformanceAuditorTest
{
	@After
	public void auditOff()
	{
		PerformanceAuditor.setMode(0);
	}

	/** Detailed chosen while the audit is off records the requests, each also in the chronological list. */
	@Test
	public void theDetailedLevelChosenFromNoneRecordsTheRequests()
	{
		PerformanceAuditor.setMode(0);
		PerformanceAuditor.setMode(2);
		new PerformanceAuditor.FSR("Open project").onFinish(0);
		assertTrue(PerformanceAuditor.getServerRequestStats().containsKey("Open project"));
		assertEquals(1, PerformanceAuditor.getChronoList().size());
	}

	/**
	 * A memory point measured while the audit was off (an API command run synchronously) has no
	 * sample yet; the report still comes out and lists it.
	 */
	@Test
	public void theReportListsAMemoryPointWithoutASample()
	{
		PerformanceAuditor.setMode(0);
		PerformanceAuditor.MemoryUsage.measure("Invoke API: Export");
		PerformanceAuditor.setMode(1);
		assertTrue(PerformanceAuditor.getReport(false).contains("Invoke API: Export"));
	}
}
