package com.nortetia.busluchi;

import static org.junit.Assert.*;

import com.nortetia.busluchi.common.TrafficService;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TrafficServiceTest extends AppTest {

	TrafficService ws = new TrafficService();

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

	static String rows(List<Map<String, String>> l) {
		StringBuilder b = new StringBuilder();
		for (Map<String, String> m : l)
			b.append(m.get("line") + m.get("direction") + m.get("station") + m.get("distance") + ";");
		return b.toString();
	}

	@Test
	public void serviceClientCallsReturnOrPrint() {
		Map<String, String> w = ws.getWeatherInfo();
		assertEquals("200", w.get("code"));
		assertTrue(w.get("info").contains("多云 18 ~ 12℃ 北风微风"));
		assertTrue(w.get("url").endsWith("duoyun.png?w=50&h=50"));
		assertEquals(Arrays.asList("11路", "18路"), ws.getBusStationLines2("天府广场"));
		assertTrue(printed(() -> ws.getBusTransferRoute("天府广场", "红星路")).contains("route=18路; stationNum=3;"));
		String charge = printed(() -> ws.getChargeRecords("5100012345"));
		assertTrue(charge.contains("天府广场充值点") && charge.contains("春熙路充值点") && !charge.contains("11路"));
		String spent = printed(() -> ws.getConsumerRecords("5100012345"));
		assertTrue(spent.contains("line=58路") && !spent.contains("充值点"));
	}

	@Test
	public void busLocationPagesParsed() {
		assertEquals("11路东门大桥天府广场0;11路火车北站天府广场2;18路红星路天府广场2;18路宽窄巷子天府广场1;",
				rows(ws.getBusLocation("天府广场")));
		assertEquals("2", ws.getBusLocation2("11路", "天府广场", "火车北站").get("distance"));
		assertNull(ws.getBusLocation("不存在"));
		assertNull(ws.getBusLocation2("11路", "红星路"));
		assertNull(ws.getBusLocation("武侯祠"));
		assertNull(ws.getBusLocation2("58路", "武侯祠", "红星路"));
	}

	@Test
	public void stationLinesKeys() {
		Map<String, List<String>> m = ws.getBusStationLines("天府广场");
		assertEquals("{1=null, 2=[11路, 18路], 3=[天府广场]}", m.toString());
		m = ws.getBusStationLines("人民");
		assertEquals("{1=[人民北路, 人民公园], 2=null}", m.toString());
		m = ws.getBusStationLines("不存在");
		assertEquals("{1=null, 2=null}", m.toString());
	}

	@Test
	public void getUidSendsKeyWithMd5OfItsOuterHalves() throws Exception {
		final String[] body = new String[1];
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", x -> {
			body[0] = new String(x.getRequestBody().readAllBytes(), "UTF-8");
			x.sendResponseHeaders(500, -1);
			x.close();
		});
		proxy.start();
		System.setProperty("http.proxyPort", String.valueOf(proxy.getAddress().getPort()));
		ws.GetUid();
		proxy.stop(0);
		String key = body[0].replaceAll("(?s).*key[^>]*>([0-9a-z]{64})<.*", "$1");
		assertEquals(64, key.length());
		String outer = key.substring(0, 16) + key.substring(48);
		byte[] md5 = MessageDigest.getInstance("MD5").digest((outer + "heng").getBytes("UTF-8"));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), key.substring(16, 48));
	}
}
