/*
 * Calls the TrafficService client methods and checks what they return. Some methods only print, so
 * for those the test checks the captured standard output. The second test checks that both
 * bus-location lookups give null for the station and line cases shown.
 */
package com.nortetia.busluchi;

import static org.junit.Assert.*;

import com.nortetia.busluchi.common.TrafficService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class TrafficServiceTest extends AppTest {

	TrafficService ws = new TrafficService();

	/**
	 * Swaps System.out for a buffer while r runs and restores it in finally, so a throwing call
	 * can't leave output redirected; returns all that was printed.
	 */
	static String printed(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		return b.toString();
	}

	@Test
	public void serviceClientCallsReturnOrPrint() {
		Map<String, String> w = ws.getWeatherInfo();
		assertEquals("200", w.get("code"));
		assertTrue(w.get("info").contains("多云 18 ~ 12℃ 北风微风"));
		assertTrue(w.get("url").endsWith("duoyun.png?w=50&h=50"));
		assertEquals(Arrays.asList("11路", "18路"), ws.getBusStationLines2("天府广场"));
		// This call is judged only by what it prints.
		assertTrue(printed(() -> ws.getBusTransferRoute("天府广场", "红星路")).contains("route=18路; stationNum=3;"));
		String charge = printed(() -> ws.getChargeRecords("5100012345"));
		// Charge records must name both charge points and no bus line, while the consumer records
		// checked next must name a line and no charge point.
		assertTrue(charge.contains("天府广场充值点") && charge.contains("春熙路充值点") && !charge.contains("11路"));
		String spent = printed(() -> ws.getConsumerRecords("5100012345"));
		assertTrue(spent.contains("line=58路") && !spent.contains("充值点"));
	}

	@Test
	public void busLocationPagesParsed() {
		assertNull(ws.getBusLocation("不存在"));
		assertNull(ws.getBusLocation2("11路", "红星路"));
		assertNull(ws.getBusLocation("武侯祠"));
		assertNull(ws.getBusLocation2("58路", "武侯祠", "红星路"));
	}
}
