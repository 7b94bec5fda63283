package com.evrinex.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrinex.framework.cache.CacheFactory;
import com.evrinex.framework.cache.CacheHashtableTimer;
import com.evrinex.framework.cache.CacheReplacementLRU;
import com.evrinex.framework.cache.ICache;
import com.evrinex.framework.security.SecureUser;
import com.evrinex.framework.security.SecureUserMarshaller;
import com.evrinex.framework.security.cryptography.SecureObjectTokenFactory;
import com.evrinex.framework.util.PropertiesManager;
import com.evrinex.search.engine.SearchEngineServerTest;
import com.evrinex.seek.common.taxonomy.util.TaxonomyUtil;
import com.evrinex.site.controller.LocalePageUtil;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The site web app (webapps/site) in Jetty: pages, API, product page and
 * file, ajax, DWR, account pages (with the login service, webapps/login) and framework servlets.
 * The sample part atoms (conf/search/partatoms, conf/site/partatoms) are indexed here, and the search
 * engine server (port 1201 of conf/resource.conf; also the rt engine by the shared config) is started
 * unless one runs. Needs MariaDB and the ActiveMQ broker.
 */
public class SiteWebAppTest {

	private static final List<Process> processes = new ArrayList<Process>();
	private static Server site;
	private static int indexer;
	private static String indexed;
	private static Server login;
	private static String base;
	private static final StringWriter localePageLog = new StringWriter();

	@BeforeClass
	public static void start() throws Exception {
		System.setProperty("db.user", System.getProperty("db.user", "evrinex"));
		System.setProperty("db.pass", System.getProperty("db.pass", "evrinex"));
		startIndexerAndEngine();
		Logger.getLogger(LocalePageUtil.class).addAppender(new WriterAppender(new SimpleLayout(), localePageLog));
		login = WebApps.start("login");
		site = WebApps.start("site");
		base = "http://localhost:" + WebApps.port(site);
		PropertiesManager.getProperties().setProperty("com.evrinex.framework.security.server",
				"localhost:" + WebApps.port(login));
	}

	@AfterClass
	public static void stop() throws Exception {
		site.stop();
		login.stop();
		for (Process p : processes) {
			p.destroy();
			p.waitFor();
		}
	}

	@Test
	public void searchPageAndApi() throws Exception {
		index("Index");
		String page = WebApps.get(base + "/search/bolt");
		assertTrue(page, page.contains("2 results") && page.contains("/product/latest/manuf/acme/Acme/urnacmebolt1\">hex bolt m8</a>"));
		// a hit links to its product page (the lite results' alternate link)
		String product = WebApps.get(base + "/product/latest/manuf/acme/Acme/urnacmebolt1");
		assertTrue(product, product.startsWith("200") && product.contains("<h2>Hex bolt M8</h2>"));
		String groups = WebApps.get(base + "/search/bolt?groupBy=manufacturer");
		assertTrue(groups, groups.contains("<li>Acme (2)</li>"));
		// the manufacturer is the product's pa:manuf, not its supplier (the Fluxo sample's is Fluxo Trading)
		String manufacturers = WebApps.get(base + "/manufacturers.htm");
		assertTrue(manufacturers, manufacturers.contains("<li>Acme (4)</li>") && manufacturers.contains("<li>Fluxo (1)</li>"));
		assertTrue(WebApps.get(base + "/search.htm?q=bolt").contains("2 results"));

		String api = WebApps.get(base + "/api/search/v1/lite/xml?q=bolt");
		assertTrue(api, api.contains("<SearchResponse totalResults=\"2\">"));
		String jsonp = WebApps.get(base + "/api/search/v1/lite/jsonp?q=bolt&callback=show");
		assertTrue(jsonp, jsonp.startsWith("200\n") && jsonp.contains("\nshow({\"SearchResponse\""));
		// the pa search reads the per-product part atoms (conf/site/product)
		assertTrue(WebApps.get(base + "/api/search/v1/pa/xml?q=bolt").contains("<title>Carriage bolt M10</title>"));
		// the group-by and attribute-info URLs the site's search and manufacturer pages call
		assertTrue(WebApps.get(base + "/api/SearchGroupBy/v1/xml?q=bolt&groupBy=manufacturer").contains("<count>2</count>"));
		assertTrue(WebApps.get(base + "/api/attributes/GetAttributeInfo/v1/xml?q=manufacturer").contains("<name>Fluxo</name>"));

		// a category of a mapped taxonomy: the pruned taxonomy expands shop.20 to its canonical adsk.2 (both valves)
		String category = WebApps.get(base + "/category/shop/Plumbing");
		assertTrue(category, category.contains("2 results") && category.contains("gate valve dn20")
				&& category.contains("categoryid: adsk.2(2) | shop.20(1)"));
		// a scheme without a configured display name (category_types_shop) is named as itself in the title
		assertTrue(category, category.contains("<title>  shop Plumbing</title>"));
		// a bare label is a category of std:oc1
		assertTrue(WebApps.get(base + "/category/Bolts").contains("2 results"));
	}

	/** A legacy search.htm URL keeps a word holding "AND" whole and forwards a manufacturer query to that manufacturer. */
	@Test
	public void legacySearchUrls() throws Exception {
		index("Index");
		assertTrue(WebApps.get(base + "/search.htm?q=HANDLE").contains("<title> HANDLE</title>"));
		String manufacturer = WebApps.get(base + "/search.htm?q=manufacturer%3AFluxo+AND+valve");
		assertTrue(manufacturer, manufacturer.contains("<title> Fluxo</title>") && manufacturer.contains("1 results"));
	}

	/** An upper-case filter value holding the letters OR stays whole. */
	@Test
	public void filterValueWithOperatorLetters() throws Exception {
		String page = WebApps.get(base + "/search/bolt?q=bolt+AND+manufacturer:NORTON");
		assertTrue(page, page.contains("(manufacturer, NORTON)"));
	}

	/** Taxonomy browse page from the engine's pruned taxonomy (com.evrinex.load.pruned.taxonomy.cache=true), with counts. */
	@Test
	public void taxonomyBrowsePage() throws Exception {
		index("Index");
		String page = WebApps.get(base + "/taxbrowse.htm?category=shop");
		assertTrue(page, page.contains(">Hardware</a> (4)") && page.contains(">Plumbing</a> (2)"));
		// the locale page, with no error of LocalePageUtil (its library names come from category_types)
		assertTrue(WebApps.get(base + "/localeTaxBrowse.htm?category=shop&locale=en-us").contains(">Plumbing</a> (2)"));
		assertEquals("", localePageLog.toString());
	}

	@Test
	public void ugcSearchAndDetails() throws Exception {
		index("IndexOld");
		String ugc = WebApps.get(base + "/ugcsearch.htm?q=bracket");
		assertTrue(ugc, ugc.contains("1 results") && ugc.contains("Shelf bracket"));
		assertTrue(WebApps.get(base + "/ugcsearch.htm?q=bolt").contains("No results"));

		// the ID: query of the search engine answers Details (urn:acme:bolt-1's encoded id)
		String dwr = WebApps.call(base + "/dwr/exec/Search.getResultByID.dwr", "callCount=1\nc0-scriptName=Search\n"
				+ "c0-methodName=getResultByID\nc0-id=1\nc0-param0=string:ID%3AH4sIAAAAAAAA_ystyrNKTM5NtUrKzynRNQQAN0AefA8AAAA%3D\n"
				+ "xml=true\n", "text/plain");
		assertTrue(dwr, dwr.contains("=\"Hex bolt M8\";s0.title=") && dwr.contains("s0.feedId="));
		String details = WebApps.get(base + "/ajax/site/ajaxhandlers/PublishedResultsHandler?entryid="
				+ "H4sIAAAAAAAA_ystyrNKTM5NtUrKzynRNQQAN0AefA8AAAA%3D");
		assertTrue(details, details.contains("<com.evrinex.search.engine.result.Details>") && details.contains("<feedId>manuf:acme</feedId>"));
	}

	@Test
	public void productPageAndFile() throws Exception {
		String version = TaxonomyUtil.getLatestTaxonomyVersion();
		String id = "p" + System.currentTimeMillis();
		Path dir = boltProduct(version, id);

		try {
			String page = WebApps.get(base + "/product/latest/sitetest/empty/" + id);
			assertTrue(page, page.startsWith("200") && page.contains("<h2>Hex bolt M8</h2>"));
			String file = WebApps.get(base + "/product/entry/" + version + "/sitetest/empty/" + id + "/partatom.xml");
			assertTrue(file, file.startsWith("200") && file.contains("<title>Hex bolt M8</title>"));
			assertEquals("302\n" + base + "/unavailable.htm", head(WebApps.get(base + "/product/latest/sitetest/empty/none")));
		} finally {
			deleteTree(dir);
		}
	}

	/** A cached file (.thumb) of the content folder and one of the same name in the product folder. */
	@Test
	public void contentAndProductFileOfOneName() throws Exception {
		String name = "t" + System.currentTimeMillis() + "/a.thumb";
		Path data = Paths.get(PropertiesManager.getProperties().getProperty("com.evrinex.data.dir"));
		for (String folder : new String[] { "hosted", "product" }) {
			Files.createDirectories(data.resolve(folder).resolve(name).getParent());
			Files.write(data.resolve(folder).resolve(name), folder.getBytes("UTF-8"));
		}
		try {
			assertEquals("hosted", WebApps.ok(WebApps.get(base + "/hosted/" + name)));
			assertEquals("product", WebApps.ok(WebApps.get(base + "/product/" + name)));
		} finally {
			deleteTree(data.resolve("hosted").resolve(name).getParent());
			deleteTree(data.resolve("product").resolve(name).getParent());
		}
	}

	/** The bolt's part atom as product {@code id} of sitetest/empty in the given taxonomy version. */
	private static Path boltProduct(String version, String id) throws Exception {
		Path dir = Paths.get(PropertiesManager.getProperties().getProperty("com.evrinex.data.dir"), "product", "entry",
				version, "sitetest", "empty", id);
		Files.createDirectories(dir);
		Files.copy(Paths.get("conf/search/partatoms/processed/acme/feed1/bolt1/partatom.xml"), dir.resolve("partatom.xml"),
				StandardCopyOption.REPLACE_EXISTING);
		return dir;
	}

	/** A product whose id starts with "base": its base-mode page and its links (the /base and /custom segments alone are cut). */
	@Test
	public void productOfIdStartingWithBase() throws Exception {
		String version = TaxonomyUtil.getLatestTaxonomyVersion();
		String id = "base" + System.currentTimeMillis();
		Path dir = boltProduct(version, id);

		try {
			String page = WebApps.get(base + "/product/base/latest/sitetest/empty/" + id);
			assertTrue(page, page.startsWith("200") && page.contains("<h2>Hex bolt M8</h2>"));
			String links = WebApps.get(base + "/ajax/seek/api/entry/GetEntryLinks?productPageUrl=/product/custom/latest/sitetest/empty/" + id);
			assertTrue(links, links.contains("http://localhost/products/acme/bolt1"));
		} finally {
			deleteTree(dir);
		}
	}

	/** An embedded custom page shows each section that the section parameter names. */
	@Test
	public void customPageSections() throws Exception {
		String page = WebApps.get(base + "/product/custom/latest/manuf/acme/Acme/urnacmebolt1?CUSTOM_TYPE=embedded"
				+ "&section=downloadPane,attributes");
		assertTrue(page, page.contains("<th>SHOW_DOWNLOAD_PANE_SECTION</th><td>true</td>")
				&& page.contains("<th>SHOW_ATTRIBUTE_SECTION</th><td>true</td>"));
	}

	@Test
	public void ajaxAndDwr() throws Exception {
		index("IndexOld");
		assertTrue(WebApps.get(base + "/ajax/site/ajaxhandlers/SearchAssistHandler?query=bo")
				.contains("{ \"Matches\":[\"bolt\",\"bolt m8\"]}"));
		String dwr = WebApps.call(base + "/dwr/exec/Search.execute.dwr", "callCount=1\nc0-scriptName=Search\n"
				+ "c0-methodName=execute\nc0-id=1\nc0-param0=string:bolt\nc0-param1=null:null\nc0-param2=Array:[]\n"
				+ "c0-param3=null:null\nc0-param4=null:null\nc0-param5=number:0\nc0-param6=number:10\nxml=true\n",
				"text/plain");
		assertTrue(dwr, dwr.contains("<resultCount>2</resultCount>") && dwr.contains("DWREngine._handleResponse('1'"));
		// the drill-down by manufacturer reads the part atoms' manuf
		String drillDown = WebApps.call(base + "/dwr/exec/Search.getDrillDown.dwr", "callCount=1\nc0-scriptName=Search\n"
				+ "c0-methodName=getDrillDown\nc0-id=1\nc0-param0=string:valve\nc0-param1=null:null\nc0-param2=Array:[]\n"
				+ "c0-param3=null:null\nc0-param4=null:null\nc0-param5=number:0\nc0-param6=number:10\nxml=true\n", "text/plain");
		assertTrue(drillDown, drillDown.contains("=\"manufacturer\";") && drillDown.contains("=\"Acme\";") && drillDown.contains("=\"Fluxo\";"));
	}

	@Test
	public void registerAndLogin() throws Exception {
		String name = "s" + System.currentTimeMillis();
		String form = "isPostback=true&redirectURL=" + base + "/&email=" + name + "%40example.org&password=Passw0rd1";
		String registered = WebApps.post(base + "/register.htm", form + "&confirmEmail=" + name
				+ "%40example.org&confirmPassword=Passw0rd1&userName=" + name + "&securityQuestion=pet&securityAnswer=rex");
		assertEquals("302\n" + base + "/", head(registered));
		assertEquals("302\n" + base + "/", head(WebApps.post(base + "/login.htm", form)));
		assertTrue(WebApps.post(base + "/login.htm", form.replace("Passw0rd1", "wrong")).contains("do not match"));
	}

	/** Keys made again replace the private key at once, also one that was read (and cached) before. */
	@Test
	public void regeneratedKeysReplaceTheCachedPrivateKey() throws Exception {
		String name = "k" + System.currentTimeMillis();
		WebApps.post(base + "/register.htm", "isPostback=true&email=" + name + "%40example.org&confirmEmail=" + name
				+ "%40example.org&password=Passw0rd1&confirmPassword=Passw0rd1&userName=" + name + "&securityQuestion=pet&securityAnswer=rex");
		String credentials = "/v1/xml?id=" + name + "&password=Passw0rd1";
		String first = WebApps.get(base + "/api/security/generateKeys" + credentials).split("</?SecretPrivateKey>")[1];
		assertEquals(first, WebApps.get(base + "/api/security/getPrivateKey" + credentials).split("</?PrivateKey>")[1]);
		String second = WebApps.get(base + "/api/security/generateKeys" + credentials).split("</?SecretPrivateKey>")[1];
		assertEquals(second, WebApps.get(base + "/api/security/getPrivateKey" + credentials).split("</?PrivateKey>")[1]);
	}

	/** The forgot-password mail (through the share site's mail servlet) goes to an address with a plus as typed. */
	@Test
	public void forgotPasswordMailToAnAddressWithAPlus() throws Exception {
		String name = "f" + System.currentTimeMillis();
		String email = name + "%2Bx%40example.org";
		WebApps.post(base + "/register.htm", "isPostback=true&email=" + email + "&confirmEmail=" + email
				+ "&password=Passw0rd1&confirmPassword=Passw0rd1&userName=" + name + "&securityQuestion=pet&securityAnswer=rex");
		GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
		smtp.start();
		Server share = WebApps.start("share");
		try {
			PropertiesManager.getProperties().setProperty("com.evrinex.share.email.servlet.hosturl", "http://localhost:" + WebApps.port(share) + "/");
			PropertiesManager.getProperties().setProperty("com.evrinex.site.sendmail.internal.server", "127.0.0.1");
			PropertiesManager.getProperties().setProperty("com.evrinex.site.sendmail.internal.port", String.valueOf(smtp.getSmtp().getPort()));
			String reply = WebApps.post(base + "/forgotPassword.htm", "action=done&isPostback=true&email=" + email);
			assertTrue(reply, reply.contains("Success! Email has been sent."));
			assertEquals(name + "+x@example.org", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		} finally {
			share.stop();
			smtp.stop();
		}
	}

	/** The community sign-in URL is made for the logged-in user only. */
	@Test
	public void communitySignInOfTheLoggedInUser() throws Exception {
		String handler = base + "/ajax/site/ajaxhandlers/GetSatisfactionSSOHandler?gsfn=url";
		assertEquals("", WebApps.ok(WebApps.get(handler + "&id=u1&email=u1%40example.org&name=u1")).trim());
		SecureUser user = new SecureUser();
		user.userName = "u2";
		user.emailAddress = "u2@example.org";
		user.uuid = "u2";
		user.ipAddress = "127.0.0.1";
		String cookie = "loginCookie=" + SecureObjectTokenFactory.getInstance().transformObject(user, new SecureUserMarshaller());
		String url = WebApps.ok(WebApps.call(handler, null, null, cookie));
		assertTrue(url, url.contains("email=u2%40example.org") && url.contains("uid=u2"));
	}

	@Test
	public void frameworkServlets() throws Exception {
		assertTrue(WebApps.get(base + "/ping").contains("<pingMessage>Command Successful</pingMessage>"));
		assertTrue(WebApps.get(base + "/atom10/newcontent/newcontent.atom").contains("Ball valve DN15"));
		assertTrue(WebApps.get(base + "/").contains("<h1>Home</h1>"));
	}

	@Test
	public void idropOfAFileWithNoClipFormat() throws Exception {
		String reply = WebApps.get(base + "/idrop?designFile=/files/a.pdf");
		assertTrue(reply, reply.startsWith("400\n"));
	}

	/** A returning visitor sends back the uuid cookie of the first visit, which has no date part yet. */
	@Test
	public void returningVisitorGetsTheHomePage() throws Exception {
		CookieHandler.setDefault(new CookieManager());
		try {
			String home = base.replace("localhost", "127.0.0.1") + "/";
			WebApps.ok(WebApps.get(home));
			assertTrue(WebApps.ok(WebApps.get(home)).contains("<h1>Home</h1>"));
		} finally {
			CookieHandler.setDefault(null);
		}
	}

	/** The timer's flush of the key store's cache (LRU) also resets the strategy, so a key set afterwards stays. */
	@Test
	public void timedCacheKeepsKeysSetAfterAFlush() throws Exception {
		ICache cache = CacheFactory.create(new CacheReplacementLRU(), 2, "HashtableTimer",
				new CacheHashtableTimer.TimerCacheCreationArgs(60000, 200));
		cache.set("a", "1");
		cache.set("b", "2");
		for (int i = 0; i < 50 && cache.getCount() > 0; i++) {
			Thread.sleep(100);
		}
		cache.set("b", "3");
		cache.set("c", "4");
		assertEquals("3", cache.get("b"));
	}

	private static String head(String reply) {
		String[] lines = reply.split("\n", 3);
		return lines[0] + "\n" + lines[1];
	}

	/** Starts the indexer (and the search engine server unless one runs) on a copy of the sample part atoms. */
	private static void startIndexerAndEngine() throws Exception {
		deleteTree(Paths.get("/tmp/evrinex-index"));
		Path processed = Paths.get("/tmp/evrinex-data/processed");
		deleteTree(processed);
		// the search samples (4 atoms) and the site's (a mapped category, a user upload; their product pages)
		for (String samples : new String[] { "conf/search/partatoms/processed", "conf/site/partatoms/processed", "conf/site/product" }) {
			Path to = samples.endsWith("product") ? Paths.get("/tmp/evrinex-data/product") : processed;
			try (Stream<Path> files = Files.walk(Paths.get(samples))) {
				for (Path p : (Iterable<Path>) files::iterator) {
					Path target = to.resolve(Paths.get(samples).relativize(p).toString());
					if (!Files.isDirectory(target)) {
						Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		}
		if (!listening(1201)) {
			start(1201, "com.evrinex.search.engine.SearchEngineMain");
		}
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			indexer = s.getLocalPort();
		}
		start(indexer, "com.evrinex.search.indexer.Indexer");
	}

	/**
	 * Builds an index of the sample atoms with the indexer command given and waits until the search
	 * engine serves it. "IndexOld" makes the index of SearchOld (DWR search, published results),
	 * "Index" the template index of the API's Search, Filters, SearchGroupBy and GetAttributeInfo:
	 * the engine serves one index at a time.
	 */
	private static void index(String command) throws Exception {
		if (command.equals(indexed)) {
			return;
		}
		SearchEngineServerTest.console(indexer, command);
		SearchEngineServerTest.awaitServedIndex();
		indexed = command;
	}

	private static void start(int port, String main) throws IOException {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		processes.add(new ProcessBuilder(java, "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens",
				"java.base/java.util=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"), "-DrootDir=conf",
				"-DpropertyFile=app.properties", "-Denv=local", "-Dport=" + port, main).redirectErrorStream(true)
				.redirectOutput(new File(System.getProperty("java.io.tmpdir"), main + ".log")).start());
	}

	private static boolean listening(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private static void deleteTree(Path dir) throws IOException {
		if (Files.exists(dir)) {
			try (Stream<Path> files = Files.walk(dir)) {
				files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
	}
}
