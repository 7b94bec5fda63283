package com.evrinex.search.precrawler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.evrinex.framework.xstream.XStream;
import com.evrinex.search.PipelineServices;
import com.evrinex.search.common.pipeline.message.WorkflowMessage;

/**
 * A raw part atom put on queue StartPreCrawling is sharded by the PreCrawler, crawled by the
 * Crawler over TCP (Crawl), processed by the Processor (queue MsgStartProcessor) and split into per-entry
 * part atoms (queue MsgShardSplitter). A second run that moves an entry makes the PreCrawler ask the
 * Crawler to Merge the removal file and the Processor to update the processed shard (MsgUpdateProcessedShard).
 * The Crawler's Crawl with a bare file name crawls that file of the storage's initial part-atom folder, and with
 * no argument every file of that folder.
 */
public class PreCrawlerPipelineTest {

	private PipelineServices services;
	private int crawler, precrawler, processor;

	@Before
	public void startServices() throws Exception {
		services = new PipelineServices("com.evrinex.precrawler.dir=@data/precrawler", "crawled.entry.dir=@data/crawled",
				"processed.entry.dir=@data/processed", "extracted.entry.dir=@data/extracted");
		crawler = PipelineServices.freePort();
		precrawler = PipelineServices.freePort();
		processor = PipelineServices.freePort();
		Path resources = services.rootDir.resolve("resource.conf");
		String conf = new String(Files.readAllBytes(resources), "UTF-8");
		conf = conf.replaceFirst("(<HOST>crawler1</HOST>\\s*<PORT>)\\d+", "$1" + crawler);
		Files.write(resources, conf.getBytes("UTF-8"));
		services.start("com.evrinex.search.crawler.Crawler", crawler);
		services.start("com.evrinex.search.precrawler.PreCrawler", precrawler);
		services.start("com.evrinex.search.processor.ProcessorMain", processor);
	}

	@After
	public void stopServices() {
		services.stop();
	}

	@Test
	public void partAtomIsShardedCrawledProcessedAndSplit() throws Exception {
		Path atom = services.dataDir.resolve("feed.xml");
		Files.createDirectories(services.dataDir);
		Files.copy(new File("conf/pipeline/partatom/sample-feed.xml").toPath(), atom);
		startPreCrawl(atom, true);

		Path entries = services.dataDir.resolve("product/entry");
		File part = PipelineServices.await(entries, "urnentrypart001/partatom.xml", 60000);
		assertNotNull("no per-entry part atom under " + entries, part);
		String xml = new String(Files.readAllBytes(part.toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<id>shop.10.1</id>")); // category mapped through the taxonomy
		assertTrue(xml, xml.contains("type=\"text/html\"")); // link type filled in by the crawler
		assertNotNull(PipelineServices.await(entries, "urnentrypart003/partatom.xml", 10000));

		// the same entry again: it moves to a new shard, and the old shards are merged without it
		File crawled = PipelineServices.await(services.dataDir.resolve("crawled"), ".xml", 20000);
		String oneEntry = new String(Files.readAllBytes(atom), "UTF-8").replaceAll("(?s)<entry>\\s*<id>urn:entry:part-002.*</entry>", "");
		Files.write(atom, oneEntry.getBytes("UTF-8"));
		startPreCrawl(atom, false);
		assertNotNull(PipelineServices.await(services.dataDir.resolve("precrawler"), "_REMOVE.xml", 30000));
		long end = System.currentTimeMillis() + 30000;
		while (new String(Files.readAllBytes(crawled.toPath()), "UTF-8").contains("urn:entry:part-001")
				&& System.currentTimeMillis() < end) {
			Thread.sleep(300);
		}
		String merged = new String(Files.readAllBytes(crawled.toPath()), "UTF-8");
		assertFalse("crawled shard not merged by the crawler: " + merged, merged.contains("urn:entry:part-001"));
		assertTrue(merged, merged.contains("urn:entry:part-002"));

		String stats = "";
		for (int i = 0; i < 100 && !stats.contains("MsgUpdateProcessedShard - Success: 1"); i++) {
			Thread.sleep(300);
			stats = PipelineServices.command(processor, "GetStats", 500);
		}
		assertTrue(stats, stats.contains("MsgUpdateProcessedShard - Success: 1") && stats.contains("Failed:0"));
	}

	@Test
	public void crawlBareNameReadsInitialFolder() throws Exception {
		Path initial = services.dataDir.resolve("partatom/initial");
		Files.createDirectories(initial);
		Files.copy(new File("conf/pipeline/partatom/sample-feed.xml").toPath(), initial.resolve("bare-feed.xml"));
		String reply = PipelineServices.command(crawler, "Crawl bare-feed.xml", 5000);
		assertFalse(reply, reply.contains("Command Failed"));
		assertNotNull("no crawled shard", PipelineServices.await(services.dataDir.resolve("crawled"), "bare-feed.xml", 10000));

		// no argument: every file of the initial folder (<folder>/*.*), crawled into one shard
		String other = new String(Files.readAllBytes(initial.resolve("bare-feed.xml")), "UTF-8").replace("urn:entry:part-", "urn:entry:other-");
		Files.write(initial.resolve("other-feed.xml"), other.getBytes("UTF-8"));
		reply = PipelineServices.command(crawler, "Crawl", 5000);
		assertFalse(reply, reply.contains("Command Failed"));
		File all = PipelineServices.await(services.dataDir.resolve("crawled"), "*.*", 10000);
		assertNotNull("no crawled shard", all);
		String xml = new String(Files.readAllBytes(all.toPath()), "UTF-8");
		assertTrue(xml, xml.contains("urn:entry:part-001") && xml.contains("urn:entry:other-001"));
	}

	@Test
	public void mergeWithEmptyRemovalFileReplies() throws Exception {
		Path shard = services.dataDir.resolve("merge-shard.xml"), remove = services.dataDir.resolve("merge-shard_REMOVE.xml");
		Files.createDirectories(services.dataDir);
		Files.copy(new File("conf/pipeline/partatom/sample-feed.xml").toPath(), shard);
		Files.write(remove, XStream.toXML(new ArrayList<String>()).getBytes("UTF-8"));
		String reply = PipelineServices.command(crawler, "Merge " + shard + " " + remove, 5000);
		assertTrue(reply, reply.contains("Command Successful"));
	}

	private void startPreCrawl(Path atom, boolean clean) throws Exception {
		WorkflowMessage message = new WorkflowMessage(atom.toString(), clean);
		message.setFeedId("urn:feed:sample-supplier");
		PipelineServices.send("StartPreCrawling", XStream.toXML(message));
	}
}
