package com.evrinex.framework.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class PropertyFileBuilder {
	/**
	 * Maps an environment name to its own map of property name to override value.
	 */
	static HashMap envMap = new HashMap();
	static List<String> environments = new ArrayList<String>();
	static Properties systemProps = new Properties();
	static boolean systemPropLoaded;
	/**
	 * Kept sorted so the unknown-environment warning at the end lists names alphabetically.
	 */
	static SortedSet<String> m_unknownEnvs = new TreeSet<String>();

	public PropertyFileBuilder(String propFileName, String sourceDir, String targetDir)
			throws IOException {
		this.propFileName = propFileName;
		this.sourceDir = sourceDir;
		this.targetDir = targetDir;
		// system.properties is read once per JVM, from the sourceDir of the first builder
		// constructed; later builders reuse it.
		if (!systemPropLoaded) {
			FileInputStream in = new FileInputStream(sourceDir + File.separator + "system.properties");
			try {
				systemProps.load(in);
			} finally {
				in.close();
			}
			System.out.println("!! Loading system.properties");
			systemPropLoaded = true;
		}
	}

	/**
	 * Returns the system.properties entry if present, otherwise the JVM system property, otherwise
	 * null.
	 */
	public static String getSysProperty(String prop) {
		String sysProp = systemProps.getProperty(prop);
		if (sysProp == null)
			sysProp = System.getProperty(prop);
		return sysProp;
	}

	/**
	 * Resets the per-template state before reading, so each template starts empty apart from the
	 * static envMap.
	 */
	public void buildPropFile(File file, String server) throws IOException {
		this.propList = new ArrayList();
		this.propMap = new HashMap();
		this.envInheritance = new HashMap();

		readPropFile(file);

		File serverDir = new File(this.targetDir + File.separator + server);
		serverDir.mkdir();

		File configDir = new File(serverDir, "conf");
		configDir.mkdir();

		// Writes a file for every discovered environment, even if the template has no overrides
		// for it.
		Iterator envIterator = environments.iterator();
		String env = null;

		while (envIterator.hasNext()) {
			env = (String)envIterator.next();
			writePropFile(env, this.targetDir + File.separator + server + File.separator + "conf"
					+ File.separator + env, this.propFileName);
		}
	}

	public void readPropFile(File file) throws IOException {
		String line = "";
		BufferedReader reader = new BufferedReader(new FileReader(file));
		try {

		int start = 0;

		String name = null;
		String value = null;
		String env = null;

		line = null;
		while ((line = reader.readLine()) != null) {
			// substring(9) skips the eight-character directive plus one separator, so "#include
			// common.properties" reads sourceDir/common.properties recursively.
			if (line.startsWith("#include")) {
				readPropFile(new File(this.sourceDir + File.separator
						+ line.substring(9, line.length()).trim()));
				continue;
			}

			// Expects four tokens, child in the second and parent in the fourth. The third token
			// is ignored, and fewer tokens throw NoSuchElementException.
			if (line.startsWith("#inheritenvironment")) {
				StringTokenizer tokens = new StringTokenizer(line, " ");
				tokens.nextToken();
				String childEnv = tokens.nextToken();
				tokens.nextToken();
				String parentEnv = tokens.nextToken();
				this.envInheritance.put(childEnv, parentEnv);
				continue;
			}

			if (line.startsWith("#")) {
				this.propList.add(line);
				continue;
			}

			if (line.trim().length() == 0) {
				this.propList.add("");
			} else {
				String tmp = null;
				// A trailing single backslash joins the following lines, while a trailing escaped
				// backslash does not. Only lines after the first continuation are trimmed, and
				// blank ones are skipped.
				if ((line.endsWith("\\")) && (!line.endsWith("\\\\"))) {
					tmp = reader.readLine();
					line = line.substring(0, line.length() - 1)
							+ (tmp.endsWith("\\") ? tmp.substring(0, tmp.length() - 1) : tmp);
				}

				while ((tmp != null) && (tmp.endsWith("\\"))) {
					tmp = reader.readLine().trim();

					if (tmp.length() > 0) {
						line = line + (tmp.endsWith("\\") ? tmp.substring(0, tmp.length() - 1) : tmp);
					}
				}

				// Splits at the first "=", so values may contain "=". Every property line must
				// contain one, or substring throws.
				start = line.indexOf("=");

				name = line.substring(0, start).trim();

				value = line.substring(start + 1, line.length()).trim();

				// An "env>name" prefix marks an override; "qa>db.url=x" gives env "qa", name
				// "db.url", value "x".
				start = name.indexOf(">");

				env = null;

				if (start != -1) {
					env = name.substring(0, start).trim();

					name = name.substring(start + 1, name.length()).trim();

					if (!(environments.contains(env))) {
						m_unknownEnvs.add(env);
					}

					if ((env != null) && (envMap.get(env) == null)) {
						HashMap envHash = new HashMap();
						envMap.put(env, envHash);
					}

				}

				// propList records each name once, at its first occurrence, which fixes its
				// position in every output file.
				if (this.propMap.get(name) == null) {
					this.propList.add(name);
				}

				// An override-only name gets "" as its default, so environments without an
				// override write "name=".
				if (env != null) {
					if (this.propMap.get(name) == null) {
						this.propMap.put(name, "");
					}
				} else {
					this.propMap.put(name, value);
				}

				if (env != null) {
					((HashMap)envMap.get(env)).put(name, value);
				} else {
					// Copies a plain value into each existing environment map that lacks the name,
					// but keeps earlier overrides. Environments first seen later in the template
					// get no copy.
					Iterator iter = envMap.entrySet().iterator();

					while (iter.hasNext()) {
						Map.Entry entry = (Map.Entry)iter.next();
						if (((HashMap)entry.getValue()).get(name) == null) {
							((HashMap)entry.getValue()).put(name, value);
						}
					}
				}
			}
		}
		} finally {
			reader.close();
		}
	}

	public void writePropFile(String env, String baseDir, String fileName) {
		BufferedWriter writer = null;
		try {
			File file = new File(baseDir);
			file.mkdir();

			writer = new BufferedWriter(new FileWriter(baseDir + File.separator
					+ fileName));

			Iterator iter = this.propList.iterator();

			String value = null;
			String currentEnv = null;

			while (iter.hasNext()) {
				String line = (String)iter.next();
				// Blank entries and "#" lines are written verbatim; any other entry is a property
				// name.
				if ((line.length() == 0) || (line.startsWith("#"))) {
					writer.write(line);
				} else {
					writer.write(line);
					writer.write("=");

					value = null;

					// Walks child to parent through envInheritance, and the first environment map
					// holding the name wins. If none does, the propMap default is used.
					currentEnv = env;
					HashMap envHash;
					while (currentEnv != null) {
						envHash = (HashMap)envMap.get(currentEnv);
						if (envHash != null) {
							value = (String)envHash.get(line);
						}

						if (value != null) {
							break;
						}
						currentEnv = (String)this.envInheritance.get(currentEnv);
					}

					if (value != null) {
						writer.write(replaceSystemProps(fileName, baseDir, env, value));
					} else {
						writer.write(replaceSystemProps(fileName, baseDir, env, (String)this.propMap
								.get(line)));
					}
				}
				writer.write(System.getProperty("line.separator"));
			}

			writer.flush();
			writer.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			IOUtils.close(writer);
		}
	}

	/**
	 * For each ${var}, an "env>var" entry is tried along the inheritance chain, then plain var. If
	 * neither exists the placeholder is kept. For value "a${h}b" with h=x, the first pass gives
	 * "ax" and the tail appends "b".
	 */
	public String replaceSystemProps(String fileName, String baseDir, String env, String value) {
		int start = value.indexOf("${");

		String newValue = "";

		int index = 0;

		while (start != -1) {
			int end = value.indexOf("}", start + 2);

			if (end == -1) {
				throw new RuntimeException("Invalid system property. No matching '}' found");
			}
			String varName = value.substring(start + 2, end);
			String valueString;
			if (env != null) {
				valueString = null;
				String currentEnv = env;
				while (currentEnv != null) {
					if (systemProps.getProperty(currentEnv + ">" + varName) != null) {
						valueString = value.substring(index, start)
								+ systemProps.getProperty(currentEnv + ">" + varName);
						break;
					}
					currentEnv = (String)this.envInheritance.get(currentEnv);
				}

				if (valueString == null) {
					if (systemProps.getProperty(varName) != null)
						valueString = value.substring(index, start)
								+ systemProps.getProperty(varName);
					else {
						valueString = value.substring(index, start) + "${" + varName + "}";
					}
				}

				newValue = newValue + valueString;
			} else if (systemProps.getProperty(varName) != null) {
				newValue = newValue + value.substring(index, start)
						+ systemProps.getProperty(varName);
			} else {
				System.out.println("Failed to replace:" + varName + " for " + value + " in file:"
						+ baseDir + "/" + fileName);
				newValue = newValue + value.substring(index, start) + "${" + varName + "}";
			}

			// Text between placeholders is taken from index, so it is prepended to the next
			// substitution.
			index = end + 1;

			start = value.indexOf("${", index);

			if (start == -1) {
				// Appends the literal text after the last placeholder.
				newValue = newValue + value.substring(end + 1, value.length());
			}
		}

		// An empty newValue means no placeholder was found, so the value is returned as is.
		if (newValue.length() > 0) {
			return newValue;
		}

		return value;
	}

	/**
	 * argv is sourceDir, targetDir, file-name pattern, baseDir. Environment discovery must run
	 * before the build pass, because environments drives which files are written.
	 */
	public static void main(String[] argv) throws Exception {
		if (argv.length < 4) {
			System.out
					.println("Usage : PropertyFileBuilder sourceDir targetDir propFileNamePattern baseDir");
			return;
		}

		System.out.print("### Env Found - ");

		DirBrowser browser = new DirBrowser(argv[3], new EnvFinder(), argv, false);
		browser.scanDirectory();
		System.out.println("");

		DirBrowser browser2 = new DirBrowser(argv[0], argv[2], new PropBuilder(), argv);
		browser2.scanDirectory();

		if (!(m_unknownEnvs.isEmpty())) {
			System.out.println("Warning!!! Unknown Environments Found. Please add appropriate properties.env files");
			for (String env : m_unknownEnvs) {
				System.out.println("\t Unknown environment : " + env);
			}
		}

	}

	/**
	 * propMap holds each name's plain default; propList holds output order as comment lines, ""
	 * for blank lines and property names.
	 */
	HashMap propMap;
	ArrayList propList;
	String propFileName;
	String sourceDir;
	String targetDir;
	Map envInheritance;

	private static class EnvFinder implements DirBrowser.FileAction {
		public void execute(DirBrowser browser, File file) {
			String filename = file.getName();

			if (filename.startsWith("properties.")) {
				// Takes everything after the first dot, so "properties.qa" yields "qa".
				String environment = filename.substring(filename.indexOf(".") + 1);
				System.out.print(environment + " ");
				PropertyFileBuilder.environments.add(environment);
				PropertyFileBuilder.envMap.put(environment, new HashMap());
			}
		}
	}

	private static class PropBuilder implements DirBrowser.FileAction {
		public void execute(DirBrowser browser, File file) {
			String[] argv = (String[])browser.getParameters();

			String server = file.getName();
			//skip files with start with '.#'
			if (server.startsWith(".#")) {
				return;
			}
			
			// The server is the part of the template name before the first "_"; a name without "_"
			// makes substring throw.
			server = server.substring(0, server.indexOf("_"));

			System.out.println("## Building property files for : " + server);

			// Clears overrides from the previous template; readPropFile recreates environment maps
			// as overrides appear.
			envMap = new HashMap();
			try {
				// The output file name is argv[2] with its first character dropped.
				PropertyFileBuilder builder = new PropertyFileBuilder(argv[2].substring(1, argv[2]
						.length()), argv[0], argv[1]);
				builder.buildPropFile(file, server);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
