/* Part of the stand-in for the absent com.velvora.are runtime: a configuration file, and the listing of files by path or glob. */
package com.velvora.are.util.conf;

import com.velvora.are.ARE;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ConfigurationSource {
	private final File file;

	public ConfigurationSource(File file) {
		this.file = file;
	}

	/**
	 * The existing files of a path, a comma-separated list of paths, or a glob in which "*" and
	 * "?" match within a folder and "**" across folders, after tag replacement.
	 */
	public static List<ConfigurationSource> listConfigurationSources(String pathPattern) {
		List<ConfigurationSource> result = new ArrayList<ConfigurationSource>();
		for (String p : ARE.replaceARETags(pathPattern).split(",")) {
			String path = p.strip().replace('\\', '/');
			int star = path.indexOf('*') < 0 ? path.indexOf('?') : path.indexOf('*');
			if (star < 0) {
				if (new File(path).isFile()) result.add(new ConfigurationSource(new File(path)));
				continue;
			}
			String base = path.substring(0, path.lastIndexOf('/', star) + 1);
			Path dir = new File(base.isEmpty() ? "." : base).toPath();
			Pattern regex = Pattern.compile(Pattern.quote(base) + toRegex(path.substring(base.length())));
			if (!Files.isDirectory(dir)) continue;
			try (Stream<Path> files = Files.walk(dir)) {
				for (Path f : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
					String rel = base + dir.relativize(f).toString().replace('\\', '/');
					if (regex.matcher(rel).matches()) result.add(new ConfigurationSource(f.toFile()));
				}
			} catch (IOException e) {
				ARE.getLog(ConfigurationSource.class).warn("List " + path + " failed", e);
			}
		}
		return result;
	}

	private static String toRegex(String glob) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < glob.length(); i++) {
			char c = glob.charAt(i);
			if (glob.startsWith("**/", i)) {
				sb.append("(?:.*/)?");
				i += 2;
			} else if (glob.startsWith("**", i)) {
				sb.append(".*");
				i++;
			} else if (c == '*') {
				sb.append("[^/]*");
			} else if (c == '?') {
				sb.append("[^/]");
			} else {
				sb.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return sb.toString();
	}

	public Configuration load() throws Exception {
		try (InputStream in = getInputStream()) {
			return new Configuration(in);
		}
	}

	public String getSourceUrl() {
		return file.getPath();
	}

	public InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}

	@Override
	public String toString() {
		return file.getPath();
	}
}
