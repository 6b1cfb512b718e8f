/*
 * Checks that an anonymous login gives a user whose id and name are the user.name system property,
 * and whose properties are every user.* system property, each keyed by its upper-cased name.
 */
package com.velvora.task.security.login;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvora.task.security.TaskUser;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class AnonymousLoginTest {
	@Test
	void userComesFromTheUserSystemProperties() {
		TaskUser user = new AnonymousLogin().login(null);
		assertEquals(System.getProperty("user.name"), user.getId());
		assertEquals(user.getId(), user.getName());
		Properties expected = new Properties();
		System.getProperties().stringPropertyNames().stream().filter(n -> n.startsWith("user."))
				.forEach(n -> expected.setProperty(n.toUpperCase(), System.getProperty(n)));
		assertEquals(expected, user.getProperties());
	}
}
