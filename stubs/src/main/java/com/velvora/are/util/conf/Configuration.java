/* Part of the stand-in for the absent com.velvora.are runtime: an XML configuration file read with the JDK's DOM parser. */
package com.velvora.are.util.conf;

import com.velvora.are.ARE;
import com.velvora.are.AREException;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class Configuration {
	private final Node rootNode;

	Configuration(InputStream in) throws Exception {
		rootNode = new Node(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
	}

	/** Reads the file at the path, after its ${...} tags are replaced. */
	public static Configuration loadConfiguration(String path) throws AREException {
		String file = ARE.replaceARETags(path);
		try (InputStream in = new FileInputStream(file)) {
			return new Configuration(in);
		} catch (Exception e) {
			throw new AREException("Load configuration " + file + " failed", e);
		}
	}

	public Node getRootNode() {
		return rootNode;
	}
}
